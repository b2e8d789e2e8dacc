/*
 * Renders each Operator as a list row showing its name or number, its formatted date and the one
 * logo that matches its type. getView inflates operator_row for each position and fills it from
 * the Operator at that index.
 */
package com.melleren.phonemodelfinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class OperatorArrayAdaptor extends ArrayAdapter<Operator>
{
    private final Context context;
    private final List<Operator> values;

    public OperatorArrayAdaptor(Context context, List<Operator> values)
    {
        super(context, R.layout.phone_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        View rowView = inflater.inflate(R.layout.operator_row, parent, false);
        Operator operator = this.values.get(position);
        TextView numberTextView = (TextView) rowView.findViewById(R.id.numberTextView);
        TextView dateTextView = (TextView) rowView.findViewById(R.id.dateTextView);
        TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
        ImageView mciImageView = (ImageView) rowView.findViewById(R.id.mciImageView);
        ImageView mtnImageView = (ImageView) rowView.findViewById(R.id.mtnImageView);
        ImageView rightelImageView = (ImageView) rowView.findViewById(R.id.rightelImageView);

        numberTextView.setTypeface(Farsi.GetFarsiFont(getContext()));
        dateTextView.setTypeface(Farsi.GetFarsiFont(getContext()));
        nameTextView.setTypeface(Farsi.GetFarsiFont(getContext()));
        // Shows the name when it is non-empty. Otherwise it shows "0" prepended to the stored
        // number, so 9123456789 appears as 09123456789.
        if(operator.name.length() > 0)
            nameTextView.setText(Farsi.Convert(operator.name));
        else
            nameTextView.setText(Farsi.Convert("0" + operator.number));
        numberTextView.setText(Farsi.Convert("0" + operator.number));
        // date is formatted by Utilities.getSolarDate and then goes through Farsi.Convert like the
        // other texts.
        dateTextView.setText(Farsi.Convert(Utilities.getSolarDate(operator.date)));
        // Each case sets all three logo views, so the result never depends on the layout's
        // defaults. A known type shows exactly one logo, and Unknown hides all three.
        switch (operator.type)
        {
            case MCI:
                mciImageView.setVisibility(View.VISIBLE);
                mtnImageView.setVisibility(View.GONE);
                rightelImageView.setVisibility(View.GONE);
                break;
            case MTN:
                mciImageView.setVisibility(View.GONE);
                mtnImageView.setVisibility(View.VISIBLE);
                rightelImageView.setVisibility(View.GONE);
                break;
            case Rightel:
                mciImageView.setVisibility(View.GONE);
                mtnImageView.setVisibility(View.GONE);
                rightelImageView.setVisibility(View.VISIBLE);
                break;
            case Unknown:
                mciImageView.setVisibility(View.GONE);
                mtnImageView.setVisibility(View.GONE);
                rightelImageView.setVisibility(View.GONE);
                break;
        }

        return rowView;
    }
}
