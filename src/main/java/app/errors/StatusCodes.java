/*
 * Integer status constants: zero means success, and each failure kind has its own negative value.
 */
package app.errors;

/**
 * Status codes.
 */
public interface StatusCodes {

    int SUCCESS = 0;
    int ERROR = -1;
    int TIMEOUT = -2;
    int CANCELLED = -3;
    int INVALID_STATE = -4;
}
