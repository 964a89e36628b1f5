package com.branobex.view.transition;

import android.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The base classes of the screens that HomeScreen hosts and of HomeScreen itself.
 */
public class TransitionHelper {

    public static class BaseActivity extends AppCompatActivity {
    }

    public static class BaseFragment extends Fragment {
    }
}
