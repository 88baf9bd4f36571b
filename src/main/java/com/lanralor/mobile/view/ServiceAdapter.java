/*
 * Lists Service records as rows showing name, instructions and survey template id, with an icon
 * that shows whether a template id is set. setServices swaps in a new list and redraws, and taps
 * are reported to a ServiceClickListener with the row's position. Child views are looked up once
 * in onCreateViewHolder and stored on the holder, so onBindViewHolder only sets their content.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

import java.util.ArrayList;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {
    /**
     * Null until setServices is called; getItemCount reports 0 meanwhile.
     */
    ArrayList<Service> services;
    private ServiceClickListener clickListener;

    public interface ServiceClickListener{
        /**
         * Receives the adapter position captured at bind time, widened to long, not the Service's
         * _id.
         */
        void onServiceClick(long position);
    }
    /**
     * Returns the adapter's own list, so changes made through it bypass notifyDataSetChanged.
     */
    public ArrayList<Service> getServices() {
        return services;
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder,final int position) {
        // A null list or a null entry leaves the row's views as they already were.
        if (services != null && services.get(position) != null){
            Service service = services.get(position);
            holder.titleView.setText(service.serviceName);
            holder.descriptionView.setText(service.instructions);
            String formattedId = service.surveyTemplateId;
            holder.templateIdView.setText(formattedId);
            // A null or empty template id selects the no-template icon and hides the id text with
            // GONE, so it takes no space.
            if (!TextUtils.isEmpty(formattedId)){
                holder.iconView.setImageResource(DrawableIds.hasTemplateIcon);
                holder.templateIdView.setVisibility(View.VISIBLE);
            }
            else {
                holder.iconView.setImageResource(DrawableIds.noTemplateIcon);
                holder.templateIdView.setVisibility(View.GONE);
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clickListener is read at click time, so a listener set after binding still
                    // receives taps.
                    if (clickListener!=null){
                        clickListener.onServiceClick(position);
                    }
                }
            });
        }
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(LayoutIds.serviceItem, parent, false);
        ServiceViewHolder holder = new ServiceViewHolder(root);
        holder.rootView = root;
        holder.titleView = (TextView)root.findViewById(ViewIds.serviceName);
        holder.templateIdView = (TextView)root.findViewById(ViewIds.surveyTemplateId);
        holder.descriptionView = (TextView)root.findViewById(ViewIds.serviceInstructions);
        holder.iconView = (ImageView)root.findViewById(ViewIds.serviceIcon);
        holder.modelHelper = UserInfo.getInstance(root.getContext());

        return holder;
    }

    public void setOnServiceClickListener(ServiceClickListener listener){
        clickListener = listener;
    }

    public void setServices(ArrayList<Service> services) {
        this.services = services;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return services != null ? services.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns the Service's _id; RecyclerView uses it only when stable ids are enabled.
        return services.get(position)._id;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. Its fields are
     * filled by onCreateViewHolder after construction, not by the constructor.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView titleView;
        TextView templateIdView;
        TextView descriptionView;
        ImageView iconView;
        UserInfo modelHelper;

        public ServiceViewHolder(View itemView) {
            super(itemView);

        }
    }
}
