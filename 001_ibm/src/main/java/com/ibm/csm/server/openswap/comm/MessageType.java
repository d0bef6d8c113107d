/*
 * Maps each message kind of the protocol to the two-byte id carried in the header. Ids are kept as
 * short so they match what Header writes with writeShort and reads with readShort. lookup turns a
 * received id back into a constant by testing each constant in turn. Any id not listed falls back
 * to UNKNOWN, so an unrecognized message does not throw.
 */
package com.ibm.csm.server.openswap.comm;

public enum MessageType {
    UNKNOWN(-1),

    // each response id is its request id plus 0x64
    HEARTBEAT(0x1),
    HEARTBEAT_RSP(0x65),
    GET_HS_CONFIG(0x2),
    GET_HS_CONFIG_RSP(0x66),
    /**
     * This event has no response constant; 0x67 is not listed, so lookup returns UNKNOWN for it.
     */
    HS_CONFIG_CHG_EVT(0x3),
    SET_HS_CONFIG(0x4),
    SET_HS_CONFIG_RSP(0x68),
    RESUME_IO(0x5),
    RESUME_IO_RSP(0x69),
    QUIESCE_IO(0x7),
    QUIESCE_IO_RSP(0x6B),
    SWAP_PG_RESUME_IO(0x8),
    SWAP_PG_RESUME_IO_RSP(0x6C),
    CHK_HS_ACTION(0x9),
    CHK_HS_ACTION_RSP(0x6D),
    REQ_CHG_HS_STATE(0xA),
    REQ_CHG_HS_STATE_RSP(0x6E);

    private short id;

    /**
     * The int is narrowed to short; every listed value fits, so none changes.
     */
    private MessageType(int msgid) {
        setId((short) msgid);
    }

    private void setId(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    /**
     * The comparison is between shorts, so 0x65 arriving as 101 matches HEARTBEAT_RSP; -1 matches
     * no test here and still ends in UNKNOWN.
     */
    public static MessageType lookup(short msgid) {
        if (HEARTBEAT.getId() == msgid) {
            return HEARTBEAT;
        }

        if (HEARTBEAT_RSP.getId() == msgid) {
            return HEARTBEAT_RSP;
        }

        if (GET_HS_CONFIG.getId() == msgid) {
            return GET_HS_CONFIG;
        }

        if (GET_HS_CONFIG_RSP.getId() == msgid) {
            return GET_HS_CONFIG_RSP;
        }

        if (HS_CONFIG_CHG_EVT.getId() == msgid) {
            return HS_CONFIG_CHG_EVT;
        }

        if (SET_HS_CONFIG.getId() == msgid) {
            return SET_HS_CONFIG;
        }

        if (SET_HS_CONFIG_RSP.getId() == msgid) {
            return SET_HS_CONFIG_RSP;
        }

        if (RESUME_IO.getId() == msgid) {
            return RESUME_IO;
        }

        if (RESUME_IO_RSP.getId() == msgid) {
            return RESUME_IO_RSP;
        }

        if (QUIESCE_IO.getId() == msgid) {
            return QUIESCE_IO;
        }

        if (QUIESCE_IO_RSP.getId() == msgid) {
            return QUIESCE_IO_RSP;
        }

        if (SWAP_PG_RESUME_IO.getId() == msgid) {
            return SWAP_PG_RESUME_IO;
        }

        if (SWAP_PG_RESUME_IO_RSP.getId() == msgid) {
            return SWAP_PG_RESUME_IO_RSP;
        }

        if (CHK_HS_ACTION.getId() == msgid) {
            return CHK_HS_ACTION;
        }

        if (CHK_HS_ACTION_RSP.getId() == msgid) {
            return CHK_HS_ACTION_RSP;
        }

        if (REQ_CHG_HS_STATE.getId() == msgid) {
            return REQ_CHG_HS_STATE;
        }

        if (REQ_CHG_HS_STATE_RSP.getId() == msgid) {
            return REQ_CHG_HS_STATE_RSP;
        }

        return UNKNOWN;
    }
}
