/*
 * Receives work orders one at a time and range updates paired with a total count.
 */
package app.workorders.sync;

import com.lanralor.customer.model.WorkOrder;

public interface WorkOrderListener {
    public void onWorkOrder(WorkOrder workOrder);
    public void onRangeUpdate(Integer range, Integer totalCount);
}
