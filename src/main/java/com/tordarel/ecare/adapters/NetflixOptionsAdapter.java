/*
 * Renders subscription plan options as cards. Device and description texts are picked by matching
 * words in the plan name, and every '*' in the description becomes a tinted checkmark image. Each
 * card's colours and labels come from two inputs: the option's own active flag and whether the
 * application reports any active option at all. The card's button passes the bound option and its
 * position to the OnClickListener.
 */
package com.tordarel.ecare.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.ui.BoldSerifTextView;
import com.tordarel.ecare.ui.RegularSerifTextView;

import java.util.ArrayList;

public class NetflixOptionsAdapter extends RecyclerView.Adapter<NetflixOptionsAdapter.ViewHolder> {

    /**
     * Parsed once when the class loads and shared by every card.
     */
    private static final int COLOR_RED = Color.parseColor("#DA291C");
    private static final int COLOR_GRAY = Color.parseColor("#999999");
    private static final int COLOR_WHITE = Color.WHITE;
    private static final int COLOR_BLACK = Color.BLACK;
    private static final int COLOR_LIGHT_GRAY = Color.parseColor("#E2E2E2");

    private final OnClickListener listener;
    /**
     * Kept as passed; no method here replaces it, so any change to its contents needs a notify
     * call from the owner.
     */
    private final ArrayList<Option> data;
    private final Context context;
    private final App app = App.getApplication();

    public interface OnClickListener {
        void onNetflixOptionClick(Option option, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout optionLayout;
        TextView optionCategoryTitle;
        BoldSerifTextView optionName;
        TextView optionDevices;
        BoldSerifTextView optionPrice;
        TextView optionPeriod;
        TextView optionDescription;
        RegularSerifTextView chooseOptionBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            optionLayout = itemView.findViewById(R.id.item_option_layout);
            optionCategoryTitle = itemView.findViewById(R.id.item_option_category_title);
            optionName = itemView.findViewById(R.id.item_option_name);
            optionDevices = itemView.findViewById(R.id.item_option_devices);
            optionPrice = itemView.findViewById(R.id.item_option_price);
            optionPeriod = itemView.findViewById(R.id.item_option_period);
            optionDescription = itemView.findViewById(R.id.item_option_description);
            chooseOptionBtn = itemView.findViewById(R.id.choose_option_button);
        }
    }

    public NetflixOptionsAdapter(Context context, ArrayList<Option> data, OnClickListener listener){
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_netflix_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Option option = data.get(position);
        boolean isActive = option.isNetflixOptionActive;

        holder.optionName.setText(option.name);

        // The first matching word wins, so a name containing both "Standard" and "Premium" gets
        // the standard texts. A name with none of the three keeps empty strings, giving a blank
        // devices line and description.
        String optionDevicesText = "";
        String optionDescriptionsText = "";
        if (option.name.contains("Standard")) {
            optionDevicesText = app.getString("netflix_standard_uredi");
            optionDescriptionsText = app.getString("netflix_standard");
        } else if (option.name.contains("Basic")) {
            optionDevicesText = app.getString("netflix_basic_uredi");
            optionDescriptionsText = app.getString("netflix_basic");
        } else if (option.name.contains("Premium")) {
            optionDevicesText = app.getString("netflix_premium_uredi");
            optionDescriptionsText = app.getString("netflix_premium");
        }

        holder.optionDevices.setText(optionDevicesText);

        setupPlansInfoTextViews(optionDescriptionsText, option.isNetflixOptionActive, holder);

        // Concatenates the raw price with a currency label; for example, price 599 shows "599 "
        // followed by that label.
        holder.optionPrice.setText(option.price + " " + app.getString("mkd"));
        holder.optionPeriod.setText("/ " + app.getString("period").toLowerCase());
        // The lambda captures the option and position from this bind, so a click reports the
        // values from the holder's most recent bind.
        holder.chooseOptionBtn.setOnClickListener(view -> listener.onNetflixOptionClick(option, position));

        setupNetflixPlanLayout(isActive, holder, position);
    }


    // Replaces every '*' in the description with a tinted checkmark drawable.
    private void setupPlansInfoTextViews(String optionDescriptionsText, boolean isPlanActive, ViewHolder holder) {
        // If the checkmark cannot be loaded, the description is shown with its asterisks
        // unchanged.
        Drawable checkmarkDrawable = getTintedCheckmarkDrawable(isPlanActive);

        if (checkmarkDrawable == null) {
            holder.optionDescription.setText(optionDescriptionsText);
            return;
        }

        int startPosition = 0;
        final int margin = (int) context.getResources().getDimension(R.dimen.margin_6);
        SpannableStringBuilder spannable = new SpannableStringBuilder(optionDescriptionsText);

        // Each pass finds the next '*' at or after startPosition, covers just that character with
        // a span and moves one past it. For "*A*B", spans land at 0 and 2, and the loop ends when
        // indexOf returns -1.
        while (startPosition < optionDescriptionsText.length()) {
            int startAsteriskPosition = optionDescriptionsText.indexOf('*', startPosition);
            if (startAsteriskPosition == -1) {
                break;
            }

            // Every span in this description returns the same drawable instance, so all checkmarks
            // share one set of bounds and tint.
            DynamicDrawableSpan span = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                @Override
                public Drawable getDrawable() {
                    return checkmarkDrawable;
                }

                @Override
                public int getVerticalAlignment() {
                    return ALIGN_BOTTOM;
                }


                @Override
                public int getSize(Paint paint, CharSequence text, int x, int y, Paint.FontMetricsInt fm) {
                    Rect rect = checkmarkDrawable.getBounds();
                    if (fm != null) {
                        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                        int centerY = (fmPaint.descent + fmPaint.ascent) / 2;
                        int imageDrawableY;

                        imageDrawableY = centerY - rect.height() / 2;

                        fm.ascent = imageDrawableY - fmPaint.descent;
                        fm.descent = imageDrawableY + rect.height() - fmPaint.descent;
                        fm.top = fm.ascent;
                        fm.bottom = fm.descent;
                    }
                    return rect.right + margin;
                }
            };
            int endAsteriskPosition = startAsteriskPosition + 1;
            startPosition = endAsteriskPosition;
            // Each span covers exactly one character, and the exclusive flags keep text inserted
            // at either edge outside it.
            spannable.setSpan(span, startAsteriskPosition, endAsteriskPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.optionDescription.setText(spannable);
    }

    /**
     * Active cards get a white checkmark and others a red one. Bounds are set here because the
     * span's getSize measures with getBounds and would see an empty rectangle otherwise.
     */
    private Drawable getTintedCheckmarkDrawable(boolean isActivePlan) {
        int tintColor = isActivePlan ? COLOR_WHITE : COLOR_RED;

        Drawable checkmarkDrawable = AppCompatResources.getDrawable(context, R.drawable.check);
        if (checkmarkDrawable == null) {
            return null;
        }

        int checkmarkHeight = (int) context.getResources().getDimension(R.dimen.checkmark_height);
        int checkmarkWidth = (int) context.getResources().getDimension(R.dimen.checkmark_width);
        checkmarkDrawable.setBounds(0, 0, checkmarkWidth, checkmarkHeight);

        Drawable wrappedDrawable = DrawableCompat.wrap(checkmarkDrawable);
        DrawableCompat.setTint(wrappedDrawable, tintColor);

        return wrappedDrawable;
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Three cases follow. An active card gets white text everywhere and a white button with black
     * text. An inactive card, while some other plan is active, gets black name, gray period and a
     * light-gray button with black "change" text. When nothing is active, the card gets a red
     * button with white activate text.
     */
    private void setupNetflixPlanLayout(boolean isPlanActive, ViewHolder holder, int position) {
        int nameTextColor = isPlanActive ? COLOR_WHITE : COLOR_BLACK;
        int detailsColor = isPlanActive ? COLOR_WHITE : COLOR_GRAY;

        int buttonColor = isPlanActive ? COLOR_WHITE : App.getApplication().getActiveNetflixOption() != null ? COLOR_LIGHT_GRAY : COLOR_RED;
        int textColor = !isPlanActive && App.getApplication().getActiveNetflixOption() == null ? COLOR_WHITE : COLOR_BLACK;

        if (isPlanActive) {
            holder.optionLayout.setBackgroundResource(R.drawable.netflix_active_bg);
            holder.chooseOptionBtn.setText(app.getString("btn_deactivate_plan"));
            holder.optionCategoryTitle.setText(app.getString("netflix_active_plan"));
            holder.optionCategoryTitle.setVisibility(View.VISIBLE);
        } else {
            // The "other plans" heading appears only on the row at position 1, and only while some
            // plan is active.
            if (App.getApplication().getActiveNetflixOption() != null && position == 1) {
                holder.optionCategoryTitle.setText(app.getString("netflix_other_plan"));
                holder.optionCategoryTitle.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because a recycled holder may still show the heading from an
                // active row.
                holder.optionCategoryTitle.setVisibility(View.GONE);
            }

            if (App.getApplication().getActiveNetflixOption() != null) {
                holder.chooseOptionBtn.setText(app.getString("btn_change"));
            } else {
                holder.chooseOptionBtn.setText(app.getString("activate"));
            }
            // Replaces the drawable background an active card may have left on this recycled
            // holder.
            holder.optionLayout.setBackgroundColor(Color.WHITE);
        }

        holder.optionName.setTextColor(nameTextColor);
        holder.optionDevices.setTextColor(nameTextColor);
        holder.optionPrice.setTextColor(nameTextColor);
        holder.optionPeriod.setTextColor(detailsColor);
        holder.optionDescription.setTextColor(nameTextColor);
        holder.chooseOptionBtn.setTextColor(textColor);
        holder.chooseOptionBtn.setBackgroundColor(buttonColor);
    }
}
