package com.pelsavia.FnPS;

import android.os.Build;

public class Devices
{
    /**
     * The device's readable name: the model, behind its manufacturer unless the model already
     * starts with it.
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
        {
            return model;
        }
        return manufacturer + " " + model;
    }
}
