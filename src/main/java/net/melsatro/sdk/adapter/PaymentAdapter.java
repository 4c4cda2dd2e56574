package net.melsatro.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.me.cache.ImageLoader;

import java.util.List;

import net.melsatro.sdk.R;
import net.melsatro.sdk.model.ExtraValues;

/**
 * List adapter for payment options. Each row shows the item's title, its right title as price and
 * its icon.
 */
public class PaymentAdapter extends ArrayAdapter {
    List<ExtraValues> items;
    Context context;
    ImageLoader imageLoader;

    public PaymentAdapter(Context context, List<ExtraValues> items) {
        // No layout resource or backing list is given to ArrayAdapter. getCount and getItem are
        // overridden to read items instead.
        super(context, 0);
        this.context = context;
        this.items = items;
        imageLoader = new ImageLoader(context, "Icon");
    }

    public ExtraValues getPaymentItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPaymentItem(position);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // check the convertView
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_payment_item, parent, false);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.payment_item_tv_title);
            holder.priceView = convertView.findViewById(R.id.payment_item_tv_price);
            holder.iconView = convertView.findViewById(R.id.payment_item_iv_icon);

            convertView.setTag(holder);
        } else {
            // recycle the already inflated view
            holder = (ViewHolder) convertView.getTag();
        }
        // update the item view
        ExtraValues item = items.get(position);

        // update the item name, price and icon
        holder.titleView.setText(item.getTitle());
        holder.priceView.setText(item.getRightTitle());
        imageLoader.displayImage(item.getIcon(), holder.iconView);

        return convertView;
    }

    /**
     * The ViewHolder pattern is used to reduce the number of layout inflations.
     */
    private static class ViewHolder {

        TextView titleView;
        TextView priceView;
        ImageView iconView;
    }
}
