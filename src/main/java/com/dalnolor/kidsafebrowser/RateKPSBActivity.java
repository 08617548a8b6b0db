/*
 * Hosts the rating dialog: onCreate shows a RateKPDialogFragment built with this activity as its
 * RatingListener, and onRated closes the activity only for ratings 3 and 4.
 */
package com.dalnolor.kidsafebrowser;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnolor.kidsafebrowser.ui.views.RateKPDialogFragment;
import com.dalnolor.kidsafebrowser.ui.views.RateKPView;

public class RateKPSBActivity extends AppCompatActivity implements RateKPView.RatingListener {

    @Override
    public void onRated(RateKPView view, int rating) {
        // Any other rating leaves the activity running.
        switch (rating) {
            case 3:
            case 4: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RateKPDialogFragment dialogFragment = RateKPDialogFragment.newInstance(this);
        // A null tag means the fragment cannot later be looked up by tag.
        dialogFragment.show(getSupportFragmentManager(), null);
    }
}
