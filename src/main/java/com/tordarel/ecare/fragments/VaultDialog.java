/*
 * Shows a dialog with how much of a vault quota is still available. The dialog draws this as an
 * animated arc and as text. `create` copies the vault's fields into the fragment arguments.
 * `onCreateDialog` reads them back, fills the layout with strings from the application's string
 * table, and turns remaining over max into a percentage. That percentage drives a `SeekArc`, which
 * animates from 0 over one second. `parseMilestones` supplies an optional milestone scale for the
 * arc, and `show` adds the fragment through its own transaction.
 */
package com.tordarel.ecare.fragments;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Vault;
import com.tordarel.ecare.model.VaultMilestone;
import com.tordarel.ecare.ui.SeekArc;
import com.tordarel.ecare.ui.StringTable;

import org.json.JSONObject;

public class VaultDialog extends DialogFragment {

    public View.OnClickListener onButtonUpgrade;

    private Tracker mTracker;

    /**
     * Stores the vault values as strings in the arguments Bundle. This lets `onCreateDialog`
     * rebuild the view from the arguments alone, also after the fragment is recreated.
     */
    public static VaultDialog create(final Vault vault) {
        final VaultDialog dialog = new VaultDialog();
        final Bundle args = new Bundle();
        args.putString("maxQuota", vault.getMaxQuota());
        args.putString("unit", vault.getUnit());
        args.putString("remaining", vault.getRemaining());
        args.putString("bcUsed", vault.getBcUsed());
        args.putBoolean("active", vault.isActive());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults used when no arguments were set. `maxQuota` and `remaining` then fail to parse,
        // so the arc stays at 0.
        String maxQuota = "";
        String unit = "";
        String remaining = "";
        boolean active = false;

        final Bundle args = getArguments();
        if (args != null) {
            maxQuota = args.getString("maxQuota");
            unit = args.getString("unit");
            remaining = args.getString("remaining");
            args.getString("bcUsed");
            active = args.getBoolean("active");
        }

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vaultView = inflater.inflate(R.layout.fragment_vault_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ImageView progressImageView = vaultView.findViewById(R.id.progressBar_package_status_progress_image_view);
        final ProgressBar mProgress = vaultView.findViewById(R.id.progressBar_package_status_progress);
        final TextView headerTextView = vaultView.findViewById(R.id.vault_bundle_name_text_view);
        headerTextView.setText(getString("vault_text_header"));
        final TextView activeTextView = vaultView.findViewById(R.id.vault_bundle_description_text_view);
        if (active) {
            activeTextView.setText(getString("vault_text_active_info"));
        } else {
            activeTextView.setText(getString("vault_text_notactive_info"));
        }

        TextView mainAmountTextView = vaultView.findViewById(R.id.available_text_view);
        mainAmountTextView.setText(getString("vault_text_available_string"));

        TextView remainingTextView = vaultView.findViewById(R.id.available_amount_text_view);
        // Amounts are shown exactly as received, followed by the unit, for example "75 min".
        remainingTextView.setText(String.format("%s %s", remaining, unit));
        TextView maxTextView = vaultView.findViewById(R.id.max_text_view);
        maxTextView.setText(String.format("%s %s", maxQuota, unit));

        TextView minTextView = vaultView.findViewById(R.id.min_text_view);
        // The lower end of the scale is always 0 in the vault's unit.
        minTextView.setText(String.format("%s %s", 0, unit));

        // Share of the vault still available, in percent
        final int[] minutesPercent = {0};
        // Example: a `maxQuota` of "300" and a `remaining` of "75" give round(75 / 300 * 100) =
        // 25. Any text that `Double.valueOf` rejects throws here, is caught, and leaves the
        // percentage at 0.
        try {
            double maxQuotaMinutes = Double.valueOf(maxQuota);
            double remainingMinutes = Double.valueOf(remaining);

            minutesPercent[0] = (int) Math.round((remainingMinutes / maxQuotaMinutes) * 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SeekArc seekArc = vaultView.findViewById(R.id.seekArc);
        // The arc starts at -2 degrees and sweeps 182 degrees. Its maximum is 100, so progress
        // values are whole percentages.
        seekArc.setStartAngle(-2);
        seekArc.setSweepAngle(182);
        seekArc.setMax(100);
        // `parseMilestones` may return null; the arc receives it together with the raw max quota
        // string.
        seekArc.setProgress(minutesPercent[0], parseMilestones(maxQuota), maxQuota);

        // Counts from 0 up to the computed percentage over 1000 ms. Each frame's value is pushed
        // to the arc, so the fill grows visibly instead of appearing at once.
        ValueAnimator anim = ValueAnimator.ofInt(0, minutesPercent[0]);
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                seekArc.onProgressRefresh(value, true);
            }
        });
        anim.start();

        vaultView.findViewById(R.id.vault_clickable_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final AlertDialog dialog = builder.create();
        try {
            // The window background is made transparent so only the inflated layout's own
            // background is seen. If that fails, the error is logged and the dialog is still
            // returned.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The view is set with zero spacing on all sides, so the layout fills the dialog frame. A
        // touch outside the dialog dismisses it.
        dialog.setView(vaultView, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setInverseBackgroundForced(true);
        return dialog;
    }

    /**
     * Returns "" when the string table lookup throws, so a missing entry shows as blank text
     * rather than crashing the dialog.
     */
    private String getString(String resource) {
        String res = "";
        try {
            res = App.getApplication().getString(resource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //This method parses milestones for chosen package
    private VaultMilestone parseMilestones(String maxValue) {
        // Returns null in three cases: milestones are switched off, the string table is missing or
        // empty, or any parsing step throws. The key is "forMaxVault" followed by the raw max
        // value, so a max of "300" reads the entry "forMaxVault300", which Gson maps onto
        // `VaultMilestone`.
        Log.d("VAULT", "parseMilestones maxValue " + maxValue);
        // get milestones json from string table
        if (App.getApplication().ismShowMilestones()) {
            StringTable mStringTable = App.getApplication().getStringTable();
            if (mStringTable != null && !mStringTable.isStringTableEmpty()) {
                try {
                    JSONObject jsonAllMilestones = new JSONObject(mStringTable.getString("vault_milestones_scale"));
                    Log.d("VAULT", "parseMilestones jsonAllMilestones " + jsonAllMilestones);
                    Gson gson = new Gson();
                    return gson.fromJson(jsonAllMilestones.getString("forMaxVault" + maxValue), VaultMilestone.class);
                } catch (Exception e) {
                    Log.e("VAULT", "parseMilestones Exception ", e);
                }
            }
        }
        return null;
    }
}
