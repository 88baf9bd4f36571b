package com.lanralor.mobile.view;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import com.lanralor.mobile.CameraActivity;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.util.DbLogger;

/**
 * Presentation of the camera activity on a secondary display.
 */
@TargetApi(17)
public class CameraPresentation extends Presentation
{
    /**
     * The parent activity for this presentation.
     */
    private CameraActivity activity;

    /**
     * The display device.
     */
    private Display display;

    /**
     * Construct the presentation.
     *
     * @param context The context of the parent activity.
     * @param display The display for this presentation.
     */
    public CameraPresentation(Context context, Display display)
    {
        super(context, display);
        init(context, display);
    }

    /**
     * Initialize the presentation.
     *
     * @param context The context of the parent activity.
     * @param display The display for this presentation.
     */
    private void init(Context context, Display display)
    {
        // Throws ClassCastException unless the presentation is created with a CameraActivity
        // context.
        this.activity = (CameraActivity) context;
        this.display = display;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.cameraPresentation);
    }

    /**
     * Try to show this presentation or log a warning.
     */
    @Override
    public void show()
    {
        // The display can be removed between construction and show(). Checking first avoids the
        // exception Presentation.show() raises for an invalid display; the failure is only logged,
        // so callers cannot tell whether the presentation appeared.
        if (this.display.isValid())
        {
            super.show();
        }
        else
        {
            DbLogger.logWarning("CameraVFPresentation", "Unable to start; display unavailable");
        }
    }
}
