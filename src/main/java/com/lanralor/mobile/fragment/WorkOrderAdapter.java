/*
 * Binds each WorkOrder in the list to a WorkOrderViewHolder and passes every row the same
 * certRange, fixed at construction. The single view type is the work order item layout id, which
 * onCreateViewHolder inflates directly. setWorkOrders replaces the list without notifying
 * RecyclerView and leaves certRange unchanged, so callers must refresh the view themselves.
 */
package com.lanralor.mobile.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.res.LayoutIds;

import java.util.List;

public class WorkOrderAdapter extends RecyclerView.Adapter<WorkOrderViewHolder> {

    private List<WorkOrder> workOrders;
    private float certRange;

    public WorkOrderAdapter(List<WorkOrder> workOrders, float certRange) {
        this.certRange = certRange;
        this.workOrders = workOrders;
    }

    @Override
    public void onBindViewHolder(WorkOrderViewHolder holder, int position) {
        holder.bind(workOrders.get(position), certRange);
    }

    @Override
    public WorkOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is the layout id returned by getItemViewType.
        View v = layoutInflater.inflate(viewType, parent, false);
        WorkOrderViewHolder holder = new WorkOrderViewHolder(v);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return LayoutIds.workOrderItem;
    }

    public void setWorkOrders(List<WorkOrder> workOrders) {
        this.workOrders = workOrders;
    }

    @Override
    public int getItemCount() {
        return workOrders.size();
    }
}
