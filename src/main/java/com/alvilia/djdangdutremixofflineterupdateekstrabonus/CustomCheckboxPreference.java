/*
 * Extends the support-library CheckBoxPreference and changes only how its row is bound. The four
 * constructors pass their arguments straight through, so the preference can be created in code or
 * inflated from XML with a style.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title is allowed to span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is found by the framework id android.R.id.title, so a layout without that id
        // leaves the title untouched thanks to the null check; this runs after
        // super.onBindViewHolder, so it is the last setting applied to the title in this call.
        TextView title = (TextView) holder.findViewById(android.R.id.title);

        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
