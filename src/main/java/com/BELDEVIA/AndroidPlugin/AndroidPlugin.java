/*
 * Holds an Android Context and exposes two int methods: one draws a scale of 60, 80, 100 or 130
 * afresh on each call, the other always returns 0 and reads nothing the first produced.
 */
package com.BELDEVIA.AndroidPlugin;

import android.content.Context;

import java.util.Random;

public class AndroidPlugin {
    private Context context;
    public AndroidPlugin(Context context) {
        this.context = context;
    }

    // Returns one of four scale values picked at random; the argument is not used.
    public int SetConfigScaleInference(int configScale) {
        int x=0;
        Random random=new Random();
        // nextInt(4) yields 0 to 3, so the switch covers every draw and x never keeps its initial
        // 0; for example, a draw of 2 returns 100.
        x=random.nextInt(4);
        switch (x)
        {
        case 0:
            x=60;
            break;
        case 1:
            x=80;
            break;
        case 2:
            x=100;
            break;
        case 3:
            x=130;
            break;

        }

        return x;
    }

    public int GetConfigScaleInference(){
        return 0;
    }

}
