/*
 * A tab fragment that inflates the experience layout and wires two buttons. Each button starts a
 * screen through an explicit intent sent from the host activity, with no extras.
 */
package net.fenbero.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenbero.app.R;

/**
 * The Experience tab: opens the campus activities and the learn-more page.
 */
public class Experience extends Fragment {
    private View experienceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        experienceView = inflater.inflate(R.layout.experience, container, false);
        bindBtnsEvent(experienceView);
        return experienceView;
    }

    /**
     * Called once per created view, so the listeners are bound again whenever the fragment
     * rebuilds its view.
     */
    private void bindBtnsEvent(View experienceView) {
        // 校内活动
        experienceView.findViewById(R.id.inner_school_activity_btn).setOnClickListener(
                new View.OnClickListener() {

            public void onClick(View v) {
                // The target class alone selects the screen; nothing else is passed to it.
                Intent intent = new Intent();
                intent.setClass(getActivity(), ExperienceActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // 了解更多
        experienceView.findViewById(R.id.learn_more_btn).setOnClickListener(
                new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                // Built the same way as the campus-activity intent above, only with another target
                // class.
                intent.setClass(getActivity(), ExperienceLearnMore.class);
                getActivity().startActivity(intent);
            }
        });
    }
}
