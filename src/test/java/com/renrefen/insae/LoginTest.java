package com.renrefen.insae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void startShowsLoginWithSimAndRegisteredSimReachesTools() {
        activity = launch(SIM);
        assertTrue(texts().contains("SIM: " + SIM));
        click(R.id.blogin);
        waitFor(() -> texts().contains(activity.getString(R.string.toolsm)));
        assertEquals(View.GONE, find(R.id.indlock).getVisibility());
    }
}
