/*
 * Shows a tip screen whose back and cancel handlers just finish it, while clickAuthorityApply
 * opens the first application step.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.fenbero.app.R;

public class ExperienceActivityNoAuthorityTip extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.experience_activity_no_authority_tip);
    }

    public void clickBackward(View v) {
        this.finish();
    }

    public void clickCancel(View v) {
        this.finish();
    }

    /**
     * Finishes after starting the next step, so back from it skips this tip.
     */
    public void clickAuthorityApply(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ExperienceActivityAuthApplyStep1.class);
        this.startActivity(intent);
        this.finish();
    }
}
