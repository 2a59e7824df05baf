package jp.co.draratro.mc.musicpro.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    private String label = "";
    /**
     * Wall-clock time of the latest onResume; 0 until the first resume.
     */
    public long resumeTimeMillis = 0;

    @Override
    public void onResume() {
        super.onResume();
        resumeTimeMillis = System.currentTimeMillis();
    }

    /**
     * Sets the label of this fragment.
     * @param label the title of fragment
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
