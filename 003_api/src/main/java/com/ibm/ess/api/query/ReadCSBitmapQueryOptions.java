package com.ibm.ess.api.query;

/**
 * Codes written into byte 8 of the bitmap query. They are the explicit numbers given, not
 * ordinals, so reordering constants is harmless but changing a number changes the request.
 */
public enum ReadCSBitmapQueryOptions
{
    /**
     * Requests the current XRC recording bitmap.
     */
    BITMAP_TYPE_XRC(1),

    /**
     * Requests the current primary out-of-sync bitmap.
     * <BR><B>Supported environment:</B> PPRC
     */
    BITMAP_TYPE_PPRC_OOS(2),

    /**
     * Requests the N bitmap for the change recording triggering volume.
     * <BR><B>Supported environment:</B> Change Recording
     */
    BITMAP_TYPE_CHANGE_RECORDING_N(5),

    /**
     * Requests the N-1 bitmap for the change recording triggering volume.
     * <BR><B>Supported environment:</B> Change Recording
     */
    BITMAP_TYPE_CHANGE_RECORDING_N_1(6),

    /**
     * Requests the FlashCopy bitmap for the specified target.
     * <BR><B>Supported environment:</B> FlashCopy
     */
    BITMAP_TYPE_FLASHCOPY_TARGET(7),

    BITMAP_TYPE_MULTI_TARGET_OOS(8);

    byte value;

    private ReadCSBitmapQueryOptions(int value)
    {
        // Narrowed to a byte. All the codes are below 128, so none turns negative.
        this.value = (byte)value;
    }
}
