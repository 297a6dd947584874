/*
 * Shared constants for the multicast protocol: wire values for the header and bodies, and the
 * string keys under which decoded fields are stored in each DataContainer. Classes import them
 * statically, so each key must stay distinct within its container.
 */
package de.evbelor.net.mcast.utils;

/**
 * The Interface MCastGlobals.
 * 
 * 
 */
public interface MCastGlobals {

    /* Message Header Defines */
    public static final byte BMX_MCAST_MAGIC = 0x03;

    /**
     * Written into byte 1 of every header built by Header.getInstance.
     */
    public static final byte BMX_MCAST_VERSION = 0x02;
    
    /**
     * Size of the version 2 header, matching BMX_MCAST_HEADER_VERSION2. EpDatagram places every
     * body at this offset.
     */
    public static final int HEADER_DATA_LENGTH = 22;

    
    /**
     * Map keys under which Header stores its fields.
     */
    public static final String  HEADER_MAGIC = "hMagic";
    public static final String  HEADER_VERSION = "hVersion";
    public static final String  HEADER_COMMAND = "hCommand";
    public static final String  HEADER_MAC = "hMac";
    public static final String  HEADER_TYPE = "hType";
    public static final String  HEADER_IP = "hIP";
    public static final String  HEADER_NETMASK = "hNetmask";


    /**
     * Values of the header command short. EpDatagram decodes a body only for BEACON, CONFIG,
     * CONTROL and JSON.
     */
    public static final short BMX_MCAST_CMD_UNDEF           =    0;
    public static final short BMX_MCAST_CMD_DISCOVER        =    1;
    public static final short BMX_MCAST_CMD_BEACON          =    2;
    public static final short BMX_MCAST_CMD_EIB_TELE        =    3;
    public static final short BMX_MCAST_CMD_CONFIG          =    4;
    public static final short BMX_MCAST_CMD_CONTROL         =    5;
    public static final short BMX_MCAST_CMD_MESSAGE         =    6;
    
    /**
     * Placed in byte 0 of every config body from BodyConfig.getInstance.
     */
    public static final byte BMX_MCAST_CONFIG_VERSION       =    1;
    
    public static final short BMX_MCAST_CMD_BEACON_URL      =    7;
    public static final short BMX_MCAST_CMD_JSON            =    8;


    /* The different sys-types available */
    public static final short BMX_MCAST_TYPE_UNDEF          =    0;
    /**
     * Each system type is a distinct bit of the header type short. ALL (-1) sets all sixteen bits
     * and is written as FF FF.
     */
    public static final short BMX_MCAST_TYPE_EIBNODE        =    1;
    public static final short BMX_MCAST_TYPE_EP_LAN         =    2;
    public static final short BMX_MCAST_TYPE_EP_LAN_ISDN    =    4;
    public static final short BMX_MCAST_TYPE_VISU           =    8;
    public static final short BMX_MCAST_TYPE_JVISU          =   16;
    public static final short BMX_MCAST_TYPE_JEDITOR        =   32;
    
    public static final short BMX_MCAST_TYPE_CONFIG         =   64;
    public static final short BMX_MCAST_TYPE_MANAGER        =  128;    
    public static final short BMX_MCAST_TYPE_KNXEASY        =  256; 
    
    public static final short BMX_MCAST_TYPE_DMX_GW1    =    1024;
    public static final short BMX_MCAST_TYPE_UPDATE_TOOL1    =   512;
    
    public static final short BMX_MCAST_TYPE_EPV3        = 2048;
    public static final short BMX_MCAST_TYPE_DATALOGGER        = 4096;
    public static final short BMX_MCAST_TYPE_EXT_MODULE = 8192;
    
    public static final short BMX_MCAST_TYPE_ALL            =  -1;
    
    
    /* Flags carried in the BMX_MCAST_BEACON messages */
    public static final int BMX_MCAST_FLAG_EIB_ONLINE       =    1;
    public static final int BMX_MCAST_FLAG_BMX_MODE_ACTIVE  =    2;
    public static final int BMX_MCAST_FLAG_IETS_MODE_ACTIVE =    4;
    public static final int BMX_MCAST_FLAG_BMX_CONNECTIONS_PRESENT    =    8;
    public static final int BMX_MCAST_FLAG_DHCPCLIENT_ACTIVE = 16;
    public static final int BMX_MCAST_FLAG_DHCPSERVER_ACTIVE = 32;    
    public static final int BMX_MCAST_FLAG_ISDN_DO_ACTIVE   =   64;
    public static final int BMX_MCAST_FLAG_ISDN_DI_ACTIVE   =  128;
    
    /**
     * Flag bits of the beacon flags short; EpDatagram.isInRescueMode tests this one.
     */
    public static final int BMX_MCAST_FLAG_RESCUE_SYSTEM    =  256;
    public static final int BMX_MCAST_FLAG_MCAST_CONFIGURATION       =  512;
    public static final int BMX_MCAST_FLAG_ENOCEAN_ACTIVE        =  1024;
   

    /**
     * Eight display names, indexed 0 to 7.
     */
    public static final String[] BMX_MCAST_TYPE = {"Undefined","eibNode","evbeLor LAN","evbeLor LAN/ISDN","Visualisierung","Java-Visualisierung","Java-Editor","ALL"};


    /**
     * Maximum name characters. BodyBeaconEP reads one more byte for the terminating zero, 32 in
     * all.
     */
    public static final int BMX_MAX_SYSNAME_LENGTH = 31;

    /**
     * The same rule applies to the build text: 63 characters plus a zero make its 64-byte field.
     */
    public static final int  BMX_MAX_BUILDNAME_LENGTH = 63;

    /**
     * Header sizes by protocol version. Header reads and writes the 22-byte version 2 form.
     */
    public static final int BMX_MCAST_HEADER_VERSION1 = 12;
    
    public static final int BMX_MCAST_HEADER_VERSION2 = 22; 
    
    /**
     * Payload limits by version. The 192 value is returned by body getLength, and
     * EpDatagram.getBytes uses it as the whole datagram size, header included.
     */
    public static final int BMX_MCAST_MAX_PAYLOAD_VERSION1 = 110;
    
    public static final int BMX_MCAST_MAX_PAYLOAD_VERSION2 = 192;

    
    /**
     * Written into byte 0 of every control body built by BodyControl.getInstance.
     */
    public static final byte BMX_MCAST_CONTROL_VERSION = 0x01; 

    public static final byte BMX_MCAST_CONTROL_TYPE_DATAEXCHANGE          = 0x00;
    public static final byte BMX_MCAST_CONTROL_TYPE_SYSTEM                = 0x01;
    public static final byte BMX_MCAST_CONTROL_TYPE_FACTORYDEFAULTS = 0x02;
    public static final byte BMX_MCAST_CONTROL_TYPE_XX = 0x03;
 
    /**
     * Map keys for the fields of BodyControl.
     */
    public static final String BODY_CONTROL_VERSION = "controlVersion";
    public static final String BODY_CONTROL_TYPE = "controlType";
    public static final String BODY_CONTROL_ACTION = "controlAction";
    
    /**
     * Action values restart at 0 in each named group, so the same short appears under several
     * names. The control type travels beside it in byte 1.
     */
    public static final short BODY_CONTROL_DATAEXCHANGE_PRELOADING    =  0x0000;
    public static final short BODY_CONTROL_DATAEXCHANGE_POSTLOADING = 0x0001;
    public static final short BODY_CONTROL_DATAEXCHANGE_PRESAVING        =  0x0002;
    public static final short BODY_CONTROL_DATAEXCHANGE_POSTSAVING       =  0x0003;
    
    public static final short BODY_CONTROL_SYSTEM_LEDTEST             =  0x0000;
    public static final short BODY_CONTROL_SYSTEM_COLDSTART           =  0x0001;
    public static final short BODY_CONTROL_SYSTEM_WARMSTART           =  0x0002;
    public static final short BODY_CONTROL_SYSTEM_BCURESET            =  0x0003;

    public static final short BODY_CONTROL_FACTORYDEFAULTS_ALL              =  0x0000;
    public static final short BODY_CONTROL_FACTORYDEFAULTS_LAN  =  0x0001;    
    
    
    /**
     * Config types for byte 1 of a config body. Only CHANGED makes the BodyConfig parser read the
     * key text that starts at body byte 6.
     */
    public static final byte BMX_MCAST_CONFIG_TYPE_CHANGED  = 0x00;
    public static final byte BMX_MCAST_CONFIG_TYPE_PRE_BACKUP  = 0x01;
    public static final byte BMX_MCAST_CONFIG_TYPE_POST_BACKUP  = 0x02;
    public static final byte BMX_MCAST_CONFIG_TYPE_PRE_RESTORE  = 0x03;
    public static final byte BMX_MCAST_CONFIG_TYPE_POST_RESTORE  = 0x04;
    public static final byte BMX_MCAST_CONFIG_TYPE_GET  = 0x05;
    public static final byte BMX_MCAST_CONFIG_TYPE_SET  = 0x06;
    public static final byte BMX_MCAST_CONFIG_TYPE_MESSAGE = 0x07;
    

    /**
     * BodyConfig copies the changed-key text as one block and does not split it on this character.
     */
    public static final char BMX_MCAST_CONFIG_CHANGED_DELIMITER = '|';

    public static final String BODY_JSON_DATA = "jsonData"; 
    
    /**
     * Map keys for BodyConfig; the type is stored under the key text configMessage.
     */
    public static final String BODY_CONFIG_VERSION = "configVersion"; 
    
    public static final String BODY_CONFIG_TYPE = "configMessage";
    public static final String BODY_CONFIG_CHANGED_KEYS = "configChangedString";

    /**
     * Map keys for the decoded beacon fields of BodyBeaconEP.
     */
    public static final String BODY_BEACON_SERIALNR = "bSernr";
    public static final String BODY_BEACON_SYSID = "bSysid";
    public static final String BODY_BEACON_ADDRESS = "bAddress";
    public static final String BODY_BEACON_NAME = "bName";
    public static final String BODY_BEACON_VERSION = "bVersion";
    public static final String BODY_BEACON_BUILD = "bBuild";
    public static final String BODY_BEACON_TIME = "bTime";
    public static final String BODY_BEACON_PORT_SSH = "bPortSsh";
    public static final String BODY_BEACON_PORT_HTTP = "bPortHttp";
    public static final String BODY_BEACON_PORT_BMX_TCP = "bPortBmx";
    public static final String BODY_BEACON_PORT_BMX_UDP = "bPortUdp";
    public static final String BODY_BEACON_FLAGS = "bFlags";
    public static final String BODY_BEACON_FLASH_USED = "bFlashUsed";
    public static final String BODY_BEACON_FLASH_FREE = "bFlashFree";
    public static final String BODY_BEACON_TTL_ORIG = "bTtlOrig";
    public static final String BODY_BEACON_CONF_SYS = "bConfigureSystem";

    /**
     * Constants for the configure-system value. BodyBeaconEP stores that byte as read, without
     * checking it against these.
     */
    public static final int BMX_MCAST_CONFIGSYS_NONE = 0;
    public static final int BMX_MCAST_CONFIGSYS_ETS_PHP = 1;
    
    
    // Body- Configuration keys contains the following keys / ids
    public static final String BMX_MCAST_CONFIG_CHANGED_VISU_DATA = "visuData";
    /**
     * Key names that can appear in the changed-key text of a config body, such as visuData.
     */
    public static final String BMX_MCAST_CONFIG_CHANGED_USERDATA_CONFIG = "configUserData";
    

    /**
     * Reachability states. EpDatagram starts each datagram as UNKNOWN, which is 2 rather than a
     * negative value.
     */
    public static final int REACHABLE_TRUE = 1;
    public static final int REACHABLE_FALSE = 0;
    public static final int REACHABLE_UNKNOWN = 2;
    
    
    
}
