package com.garberex.dicom.network;

/**
 * The status (0000,0900) of a C-FIND or C-MOVE response and the class it falls in: success,
 * pending, cancel, warning, failure, or unknown for a code the service does not define.
 */
public class StatusCode {

    private static final int SUCCESS = 0, PENDING = 1, CANCEL = 2, WARNING = 3, FAILURE = 4, UNKNOWN = 5;

    private static final String[] NAMES = {"success", "pending", "cancel", "warning", "failure", "unknown"};

    private final int code;

    private final int kind;

    private StatusCode(int code, int kind) {
        this.code = code;
        this.kind = kind;
    }

    /**
     * C-FIND: 0x0000 success, 0xFF00 and 0xFF01 pending, 0xFE00 cancel, 0xA700, 0xA900 and 0xCxxx
     * failure.
     */
    public static StatusCode forCFIND(int code) {
        return new StatusCode(code, findKind(code));
    }

    /**
     * C-MOVE: the C-FIND codes, plus 0xB000 warning and the failures 0xA701, 0xA702 and 0xA801.
     */
    public static StatusCode forCMove(int code) {
        int kind = findKind(code);
        if (kind == UNKNOWN) {
            if (code == 0xB000) {
                kind = WARNING;
            } else if (code == 0xA701 || code == 0xA702 || code == 0xA801) {
                kind = FAILURE;
            }
        }
        return new StatusCode(code, kind);
    }

    private static int findKind(int code) {
        if (code == 0x0000) {
            return SUCCESS;
        } else if (code == 0xFF00 || code == 0xFF01) {
            return PENDING;
        } else if (code == 0xFE00) {
            return CANCEL;
        } else if (code == 0xA700 || code == 0xA900 || (code & 0xF000) == 0xC000) {
            return FAILURE;
        }
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return kind == SUCCESS;
    }

    public boolean isPending() {
        return kind == PENDING;
    }

    public boolean isCancel() {
        return kind == CANCEL;
    }

    public boolean isWarning() {
        return kind == WARNING;
    }

    public boolean isFailure() {
        return kind == FAILURE;
    }

    public boolean isUnknown() {
        return kind == UNKNOWN;
    }

    public String toString() {
        return String.format("0x%04X (%s)", code, NAMES[kind]);
    }
}
