package com.lanbetro.prive.parallaximageview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row with a ParallaxImageView background, found by getParallaxImageId() in the row's
 * view. ParallaxRecyclerView moves that image as the list scrolls.
 */
public abstract class ParallaxViewHolder extends RecyclerView.ViewHolder {

    private ParallaxImageView backgroundImage;

    public ParallaxViewHolder(View itemView) {
        super(itemView);

        backgroundImage = (ParallaxImageView) itemView.findViewById(getParallaxImageId());
        if (backgroundImage != null) {
            backgroundImage.holder = this;
        }
    }

    /**
     * The id of the row's ParallaxImageView.
     */
    public abstract int getParallaxImageId();

    public ParallaxImageView getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Returns {row height, row top on screen, list height, list top on screen}, or null while the
     * row is not in a list. Rows that change height override it to give their normal height.
     */
    public int[] requireValuesForTranslate() {
        if (itemView.getParent() == null) {
            return null;
        }

        int[] rowLocation = new int[2];
        itemView.getLocationOnScreen(rowLocation);

        View list = (View) itemView.getParent();
        int[] listLocation = new int[2];
        list.getLocationOnScreen(listLocation);

        return new int[] {itemView.getHeight(), rowLocation[1], list.getMeasuredHeight(), listLocation[1]};
    }
}
