/*
 * Responds to notices that hardware events were lost by running state checks on drivers that may
 * have missed them. An XIV notice limits the drivers to those on the box with the given serial;
 * any other notice covers every driver on the server. The checks go to the StateCheckRunner
 * instance, and none run while the session manager is restarting sessions.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.EventLostBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostBulkEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.Set;

public class EventLostListener implements InternalEventListener{

  public EventLostListener(){
      Log.trace(this, "EventLostListener", "registering for event lost events");
      EventService.register(EventLostBulkEvent.class, null, this);
      // Both notice types are registered, and event tells them apart with instanceof.
      EventService.register(XIVEventLostBulkEvent.class, null, this);
  } 
  
  @Override
  public void event(CSMEvent event) {
      Log.trace(this, "event", "EventLostEvent Received: " + event.getCreatedTime());
      
      
      
      Set<DriverLocal> drivers = null;
      
      if(event instanceof XIVEventLostBulkEvent) {
        String serial = ((XIVEventLostBulkEvent)event).getBoxSerial();
        
        XIVClient client = CSM.getXivHwMgr().findXIVClientFromSerial(serial);
        String productID = client.getProductID();
        
        // The box element ID combines the serial with the product ID reported by that box's
        // client, and drivers are then found by that ID.
        String boxElementID = XIVElementCreator.buildBoxElementID(serial, productID);
        
        drivers = DriverFinder.findDrivers(boxElementID);        
      } else {
        drivers = Repository.driver.findEveryDriverOnServer();
      }
      
      boolean sessionMgrRestarting = CSM.getCSM().getSessionManager().isSessionRestarting();
      
      if (!sessionMgrRestarting) { // no state checks while the sessions are restarting
        StateCheckRunner.getInstance().runStateChecks(drivers);
      }
      
      Log.trace(this, "event", "EventLostEvent processed: " + event.getCreatedTime());
  }
}
