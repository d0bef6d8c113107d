package com.ibm.csm.common.hw.events.xiv;

public class XIVEventLostEvent {
}
