/*
 * Builds a list header row from the item_add_product layout and exposes setters that show or hide
 * its title, tick, image thumbnail, image-count badge and camera icon. The constructor inflates
 * the layout into this view, binds the children, then resets every optional part to hidden. The
 * checked state is kept only as the tick's visibility, so isChecked reads it back from the view.
 * setCamera(true) also rewrites the title and hides the tick, so later calls to setTitle or
 * setChecked override it.
 */
package com.weldevex.missions.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.missions.R;
import com.weldevex.missions.SSImageLoader;

public class ListHeaderView extends LinearLayout
{
    TextView tvTitle;
    TextView tvImageCount;
    ImageView ivTick;
    ImageView ivImage;
    ImageView ivCamera;

    public ListHeaderView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_add_product, this);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvImageCount = (TextView) findViewById(R.id.tv_image_count);
        ivTick = (ImageView) findViewById(R.id.iv_tick);
        ivImage = (ImageView) findViewById(R.id.iv_image);
        ivCamera = (ImageView) findViewById(R.id.iv_camera);

        // The three resets hide, in turn, the camera, count and image; the thumbnail and badge
        // again; and the tick.
        setCamera(false);
        setImage(null, 0);
        setChecked(false);
    }

    public void setTitle(String title)
    {
        tvTitle.setText(title);
    }

    public void setChecked(boolean checked)
    {
        if (checked)
            ivTick.setVisibility(VISIBLE);
        else
            ivTick.setVisibility(GONE);
    }

    /**
     * Camera mode replaces the title with the take_photo string and hides the tick. Turning it off
     * leaves the title and tick as they were.
     */
    public void setCamera(boolean camera)
    {
        if (camera)
        {
            tvTitle.setText(R.string.take_photo);
            ivCamera.setVisibility(VISIBLE);
            tvImageCount.setVisibility(VISIBLE);
            ivImage.setVisibility(VISIBLE);
            ivTick.setVisibility(GONE);
        }
        else
        {
            ivCamera.setVisibility(GONE);
            tvImageCount.setVisibility(GONE);
            ivImage.setVisibility(GONE);
        }
    }

    public void setImage(String uriPath, int imageCount)
    {
        if (uriPath != null)
        {
            ivImage.setVisibility(View.VISIBLE);
            SSImageLoader.displayImage("file://" + uriPath, ivImage);
        }
        else
            ivImage.setVisibility(View.GONE);

        if (imageCount > 1)
        {
            tvImageCount.setText(String.valueOf(imageCount));
            tvImageCount.setVisibility(View.VISIBLE);
        }
        else
        {
            tvImageCount.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the state back from the tick's visibility, so after setCamera(true) this returns
     * false.
     */
    public boolean isChecked()
    {
        return ivTick.getVisibility() == VISIBLE;
    }

}
