/*
 * Lets the user pick a nearby Bluetooth device, then a service on it, and streams the
 * application's data to that service. Construction builds two lists, shows the device list and
 * starts a general inquiry. deviceDiscovered appends to remoteDevices and devList in the same
 * order, so a list index picks the matching device. Selecting a device starts a service search
 * whose records collect in servs and are listed when it completes, again index-aligned. Selecting
 * a service opens the connection on a new thread, hands the stream to serviceMenu's writer and
 * reports the outcome in the list title.
 */
package mynotes;

import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class BluetoothDiscoverer implements DiscoveryListener,CommandListener {

    /**
     * Row i of devList is element i of this vector; it is never cleared, so repeated inquiries
     * keep appending.
     */
    Vector remoteDevices = new Vector();
    Vector deviceNames = new Vector();
    /**
     * Row i of srvList is element i of this vector once serviceSearchCompleted has rebuilt the
     * list.
     */
    Vector servs = new Vector();
    DiscoveryAgent discoveryAgent;
    Vector servRecord;
    MyList devList;
    MyList srvList;
    Connection connection = null;
    /**
     * The false flag tells the constructor the string is a full 128-bit UUID rather than a short
     * one.
     */
    public static final UUID MYNOTES_UUID = new UUID("761c3c800a3511deab930002a5d5c51b",false);

    public BluetoothDiscoverer() {
        try {
            devList = new MyList("Searching for devices...");
            devList.addCommand(Commands.BACK, Command.HELP);
            devList.addCommand(Commands.SELECT, Command.ITEM);
            devList.setCommandListener(this);
            srvList = new MyList("");
            srvList.addCommand(Commands.BACK, Command.HELP);
            srvList.addCommand(Commands.SELECT, Command.ITEM);
            srvList.setCommandListener(this);
            // The list is shown before Bluetooth setup, so the user sees the searching title even
            // if setup fails.
            devList.activate();
            servRecord = new Vector();
            boolean isBTReady = false;
            //Get the local device
            try {
                final LocalDevice localDevice = LocalDevice.getLocalDevice();
                discoveryAgent = localDevice.getDiscoveryAgent();
                isBTReady = true;
            } catch (Exception e) {
                System.err.println("Can't initialize bluetooth: " + e);
            }
            // Without a local device discoveryAgent stays null and no inquiry starts, leaving the
            // list empty.
            if (!isBTReady) {
                return;
            }
            startDevicesDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDevicesDiscovery() {

        /* This object implements DiscoveryListener,
         * so it is passed as the listener
         * to startInquiry.
         */
        BluetoothDiscoverer bd = this;

        try {

            // A failed start is only printed; the list keeps its searching title.
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, bd);
        } catch (BluetoothStateException ex) {
            ex.printStackTrace();
        }


    }

    public void startServicesDiscovery(RemoteDevice device) {

        // Only records that contain both UUIDs match the search.
        UUID u[] = new UUID[2];
        u[0] = new UUID(0x0003); //rf comm UUID
        u[1] = MYNOTES_UUID; //mynotes UUID


        // Cleared once a search: the search may report its services in several calls
        servs.removeAllElements();
        try {

            // Attribute 0x0100 is requested on top of the defaults because serviceSearchCompleted
            // reads it as each service's display name.
            discoveryAgent.searchServices(new int[]{0x0100}, u, device, this);

        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }

    }

    public void deviceDiscovered(RemoteDevice remoteDevice,
            DeviceClass cod) {

        try {



            // add the device to the master sevice list
            // Bluetooth device

            remoteDevices.addElement(remoteDevice);
            String name = "";

            try {
                // Passing true forces the name to be asked of the remote device; if that fails the
                // Bluetooth address is shown instead.
                name = remoteDevice.getFriendlyName(true);
            } catch (Exception e) {
                //编写如果获取不了设备名的情况
                name = remoteDevice.getBluetoothAddress();
            }

            // Appended after the remoteDevices entry so the two stay index-aligned.
            devList.append(name, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inquiryCompleted(int discType) {

        devList.setTitle("Completed.");
        devList.activate();
    }

    /**
     * respCode is not checked: the list is rebuilt from whatever records arrived, so a failed
     * search shows an empty list titled as completed.
     */
    public void serviceSearchCompleted(int transID, int respCode) {


        srvList.deleteAll();

        try {

            for (int i = 0; i < servs.size(); i++) {
                ServiceRecord sr = (ServiceRecord) servs.elementAt(i);
                DataElement de = sr.getAttributeValue(0x0100);
                String name = "Unknown";
                // A record without attribute 0x0100 is listed as "Unknown".
                if (de != null) name = de.getValue().toString();
                srvList.append(name, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        srvList.setTitle("Completed.");
    }

    /**
     * Can be called several times in one search, so records are appended rather than replacing
     * earlier ones.
     */
    public void servicesDiscovered(int transID, ServiceRecord[] services) {

        // add each services record found
        // to the service record list for this
        // given device.
        System.out.println(services.length);

        for (int i = 0; i < services.length; i++) {
            servs.addElement(services[i]);

        }


    }

    public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
        if (d == devList) {
            if (c == Commands.BACK) {
                // Without Bluetooth no inquiry was started
                if (discoveryAgent != null) {
                    discoveryAgent.cancelInquiry(this);
                }
                MyNotes.serviceMenu.activate();
            }
            if (c == Commands.SELECT) {
                srvList.setTitle("Searching...");
                srvList.activate();
                if (devList.size() == 0) {
                    return;
                }
                // The selected row index maps directly to the device because both were appended
                // together in deviceDiscovered.
                RemoteDevice rd = (RemoteDevice) remoteDevices.elementAt(devList.getSelectedIndex());
                if (rd == null) {
                    return;
                }

                startServicesDiscovery(rd);
            }
        }

        if (d == srvList) {
            if (c == Commands.BACK) {
                devList.activate();
            }
            if (c == Commands.SELECT) {
               
                //wait for connect
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            // With nothing selected the index is -1, elementAt throws, and the
                            // exception is only printed.
                            ServiceRecord sr = (ServiceRecord) (servs.elementAt(srvList.getSelectedIndex()));
                            if (sr == null) return;
                            // The arguments ask for a URL with no authentication or encryption and
                            // no master role requirement.
                            String connectionURL = (String) sr.getConnectionURL(0, false);
                            StreamConnection con = (StreamConnection) Connector.open(connectionURL);
                            OutputStream os = con.openOutputStream();
                            srvList.setTitle("Connected...");
                            boolean sent = MyNotes.serviceMenu.writeAllDataToStream(os);
                            os.close();
                            con.close();
                            // The title reflects the boolean returned by the writer.
                            srvList.setTitle(sent ? "Completed." : "Export failed.");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                new Thread(r).start();

                
            }
        }
    }
}
