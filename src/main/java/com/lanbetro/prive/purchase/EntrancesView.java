package com.lanbetro.prive.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;

/**
 * Purchase-screen row that shows how many entrances the order holds. dividerView is public
 * because the fragment shows it only while a payment card row follows.
 */
public class EntrancesView extends RelativeLayout {

    private LayoutInflater mInflater;

    /*--------------------- VIEWS ----------------------*/

    private TextView entrancesLabel;
    public View dividerView;

    /*------------------- VIEW INIT --------------------*/

    public EntrancesView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public EntrancesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public EntrancesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /*------------------ LAYOUT --------------------*/

    private void init () {

        /*------------------ INFLATING --------------------*/

        View view = mInflater.inflate(R.layout.view_purchase_entrances, this, true);

        /*------------------- VIEWS SETUP ----------------------*/

        entrancesLabel = (TextView)view.findViewById(R.id.entrancesLabel);
        dividerView = view.findViewById(R.id.dividerView);
    }

    /**
     * With 3 entrances this reads "3 ENTRIES"; only exactly 1 reads "1 ENTRY".
     */
    public void update (Order purchaseOrder) {
        entrancesLabel.setText(purchaseOrder.entrances + (purchaseOrder.entrances == 1 ? " ENTRY" : " ENTRIES"));
    }
}
