/*
 * Shows each Phone as a row with its name and an image loaded off the main thread. getView starts
 * a new thread that fetches the bitmap through ImageLoader and posts it back to the row's
 * ImageView.
 */
package com.melleren.phonemodelfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PhoneArrayAdaptor extends ArrayAdapter<Phone>
{
    private final Context context;
    private final List<Phone> values;

    public PhoneArrayAdaptor(Context context, List<Phone> values)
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
        // rowView, phone and imageView are final so the anonymous Runnables can capture them.
        final View rowView = inflater.inflate(R.layout.phone_row, parent, false);
        final Phone phone = this.values.get(position);
        TextView textView = (TextView) rowView.findViewById(R.id.phoneTextView);
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.phoneImageView);
        textView.setText(this.values.get(position).getName());
        // A thread starts on every getView call, including repeat calls for the same position
        // while scrolling. The bitmap is applied through post because views may only be changed on
        // the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                    final Bitmap bitmap = ImageLoader.getBitmapFromURL(phone.getName(), phone.getUrl());
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
            }
        });
        t.start();
        return rowView;
    }
}
