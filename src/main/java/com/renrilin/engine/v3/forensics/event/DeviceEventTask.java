/*
 * Wraps one device event of type T with the forensics data pipe transaction handed to the parent
 * send task, and always reports a size of exactly one item.
 */
package com.renrilin.engine.v3.forensics.event;

import com.renrilin.engine.v3.datapipe.ForensicsDataPipeTransaction;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.securitycenter.device.DeviceEvent;

/**
 * Used with Device Events
 */
public class DeviceEventTask<T extends DeviceEvent> extends AbstractSendTask
{
    private final T deviceEvent;

    public DeviceEventTask(ForensicsDataPipeTransaction dpt, T deviceEvent)
    {
        super(dpt);
        this.deviceEvent = deviceEvent;
    }

    public T getDeviceEvent()
    {
        return deviceEvent;
    }

    @Override
    public int size()
    {
        return 1;
    }
}
