package ru.talterix.parts;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Камера Robolectric, которая запоминает последнюю открытую: тест шлёт в неё кадры. */
@Implements(Camera.class)
public class OpenedCamera extends ShadowCamera {
    static Camera last;

    @Implementation
    protected static Camera open() {
        last = ShadowCamera.open();
        return last;
    }
}
