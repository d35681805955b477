/*
 * Checkbox preference that turns off single-line mode on the title TextView after the support
 * library binds its row. Its four constructors only pass their arguments on to CheckBoxPreference.
 */
package did.chicapps.justinbieber;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // The title is found by the platform id android.R.id.title. If the bound layout has no
        // such view, the row is left unchanged.
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        if (title != null)
        {
            title.setSingleLine(false);
        }
    }
}
