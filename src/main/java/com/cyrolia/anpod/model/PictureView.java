/*
 * Shows one list row for a picture: its title and credit as text and its thumbnail loaded into an
 * image view.
 */
package com.cyrolia.anpod.model;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolia.anpod.R;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.adapter_picture)
public class PictureView extends LinearLayout {

    @ViewById(R.id.picture_title)
    public TextView titleView;

    @ViewById(R.id.picture_credit)
    public TextView creditView;

    @ViewById(R.id.picture_image)
    public ImageView pictureView;

    public PictureView(Context context) {
        super(context);
    }

    public void bind(Picture picture) {
        // Clearing first stops a recycled row from showing the previous picture until Picasso
        // loads the new thumbnail.
        pictureView.setImageBitmap(null);
        titleView.setText(picture.title);
        creditView.setText(picture.credit);
        // load the image
        Picasso.with(getContext()).load(picture.getLargeThumbnailImageURL())
                .into(pictureView);
    }
}
