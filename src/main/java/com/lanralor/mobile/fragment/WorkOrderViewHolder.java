/*
 * Fills one work order row with its number, mailing address and a cached image. A tap opens
 * WorkOrderDetailsActivity with the work order number and certRange as extras. bind first stores
 * the work order and range for the click listener. It then reads the image from the app's external
 * pictures directory, using the same propertyphoto/<propertyId>.png path that
 * PropertyPhotoFragment writes.
 */
package com.lanralor.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import java.io.File;

public class WorkOrderViewHolder extends RecyclerView.ViewHolder {

    private TextView workOrderNumberView;
    private TextView addressView;
    private ImageView photoView;
    private View rowView;

    private float certRange;
    private WorkOrder workOrder;

    public WorkOrderViewHolder(View itemView) {
        super(itemView);
        rowView = itemView;
        photoView = itemView.findViewById(ViewIds.workOrderPhoto);
        workOrderNumberView = itemView.findViewById(ViewIds.workOrderNumber);
        addressView = itemView.findViewById(ViewIds.workOrderAddress);
    }

    private void setWorkOrder(WorkOrder workOrder, float certRange) {
        this.workOrder = workOrder;
        this.certRange = certRange;
        // The listener reads the fields at click time, so a recycled row opens the work order
        // bound last.
        rowView.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent = new Intent(context, WorkOrderDetailsActivity.class);
            // With a null work order, only WO_CERT_RANGE is sent.
            if (workOrder != null) intent.putExtra("WO_NUMBER", workOrder.workOrderNumber );
            intent.putExtra("WO_CERT_RANGE", certRange);
            context.startActivity(intent);
        }
    };
    /**
     * Images are looked up in order: the downloaded property photo, then a street view image named
     * after the address. If neither file exists, the default thumbnail is shown; if storage is not
     * mounted, the image view is not changed.
     */
    public void bind(WorkOrder workOrder, float certRange) {
        setWorkOrder(workOrder, certRange);
        // A null work order only updates the click target; the texts and image keep whatever the
        // recycled row showed.
        if (workOrder != null) {
            workOrderNumberView.setText(workOrder.workOrderNumber);
            addressView.setText(workOrder.getMailingAddress());
            File externalDir = getPhotoView().getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String photoDirectory = externalDir + File.separator + "propertyphoto" + File.separator;
            String filePath = photoDirectory + workOrder.propertyId + ".png";
            File file = new File(filePath);
            //load property photo
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                if(file.exists())
                {
                    // decodeFile returns null for an unreadable file, which clears the image.
                    Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
                    photoView.setImageBitmap(myBitmap);
                } else {

                    String safeAddress = (workOrder.address1 + "_" + workOrder.city + "_" + workOrder.state + "_" + workOrder.zip);
                    // Every character outside A-Z, a-z and 0-9 becomes an underscore. For 5 Oak
                    // Rd, Ames, IA, 50010, lowercasing gives 5 oak rd_ames_ia_50010 and the
                    // replacement gives 5_oak_rd_ames_ia_50010. A null field appears as null in
                    // the name.
                    String streetViewFileName = safeAddress.toLowerCase().replaceAll("[^A-Za-z0-9]","_");

                    File streetViewDir = new File(externalDir + File.separator + "streetview" + File.separator);
                    filePath = streetViewDir + File.separator + streetViewFileName + ".png";
                    file = new File(filePath);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        photoView.setImageBitmap(bitmap);
                    } else {
                        // Shown only when storage is mounted and neither image file exists.
                        photoView.setImageResource(DrawableIds.defaultThumbnail);
                    }
                }
            }
        }
    }

    /**
     * bind uses this to get a context for the external files directory.
     */
    public ImageView getPhotoView() { return photoView; }
}
