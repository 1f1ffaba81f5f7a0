/*
 * Static face-verification settings read by configFaceSdk: liveness actions, random order, sound
 * switch and default quality level.
 */
package com.lanbevex.module_sign.activity.sign.main.face.verify;

import java.util.ArrayList;
import java.util.List;

public abstract class FaceVerifyConfig {
    public static List livenessTypes = new ArrayList();
    public static boolean livenessRandom = true;
    public static boolean soundEnabled = false;
    public static boolean enabled = false;
    public static int qualityDefault = 0;
}
