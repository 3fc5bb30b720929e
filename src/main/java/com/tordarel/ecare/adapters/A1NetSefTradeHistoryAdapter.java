/*
 * Shows TradeHistory records in a RecyclerView, one row per record. The entered date, deducted
 * amount and product description are copied unchanged into three TextViews. The list is stored by
 * reference, and a null list yields an empty view.
 */
package com.tordarel.ecare.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.R;
import com.tordarel.ecare.model.TradeHistory;

import java.util.List;

public class A1NetSefTradeHistoryAdapter extends RecyclerView.Adapter<A1NetSefTradeHistoryAdapter.ViewHolder> {
    private List<TradeHistory> data;

    /**
     * The list is not copied. Later changes to it show only after the caller notifies the adapter.
     */
    public A1NetSefTradeHistoryAdapter(List<TradeHistory> data){
        this.data = data;
    }

    public List<TradeHistory> getData(){
        return this.data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trade_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each field is set as it stands with no formatting, and a null field shows as empty text.
        TradeHistory tradeHistory = data.get(position);
            holder.trade_history_date.setText(tradeHistory.dateentered);
            holder.trade_history_data.setText(tradeHistory.deductedgb);
            holder.trade_history_description.setText(tradeHistory.productdescription);
    }

    @Override
    public int getItemCount() {
        return (data != null)? data.size() : 0;
    }

    /**
     * Holds the three text views found once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView trade_history_date;
        private final TextView trade_history_data;
        private final TextView trade_history_description;

        public ViewHolder(View itemView) {
            super(itemView);
            trade_history_date = itemView.findViewById(R.id.trade_history_date);
            trade_history_data = itemView.findViewById(R.id.trade_history_data);
            trade_history_description = itemView.findViewById(R.id.trade_history_description);
        }
    }
}
