/*
 * Click listener that opens GenerateToolActivity, using the MainActivity it was given both as the
 * intent's context and to start the new screen.
 */
package com.bridera.popwallpaper.Activitys;

import android.content.Intent;
import android.view.View;

class GenerateToolClickListener implements View.OnClickListener {

    final MainActivity mainActivity;

    GenerateToolClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Intent toI = new Intent(mainActivity, GenerateToolActivity.class);
        mainActivity.startActivity(toI);
    }
}
