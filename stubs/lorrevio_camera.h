/*
 * Stand-in for the Lorrevio USB event camera (VID 0x04B4, PID 0x0101), a device that cannot be
 * had here. The native library lorrevio_android talks to the camera only through these calls.
 * It is plain: a 640x480 sensor whose events come from a moving edge, paced by the clock.
 *
 * Raw data is a stream of 32-bit words:
 *   bits 31..28  type: LCAM_EVT_OFF, LCAM_EVT_ON or LCAM_EVT_TIME_HIGH
 *   event words: bits 27..18 x, bits 17..9 y, bits 8..0 the low 9 bits of the time in us
 *   time high:   bits 27..0 the time in us shifted right by 9
 */
#ifndef LORREVIO_CAMERA_H
#define LORREVIO_CAMERA_H

#include <stdint.h>

#define LCAM_VID 0x04B4
#define LCAM_PID 0x0101
#define LCAM_WIDTH 640
#define LCAM_HEIGHT 480

#define LCAM_EVT_OFF 0x0u
#define LCAM_EVT_ON 0x1u
#define LCAM_EVT_TIME_HIGH 0x8u
#define LCAM_TIME_LOW_BITS 9

/* Parameter value types, the codes of NativeParamValue. */
#define LCAM_PARAM_INT 0
#define LCAM_PARAM_FLOAT 1
#define LCAM_PARAM_BOOL 2
#define LCAM_PARAM_STRING 3

typedef struct lcam_device lcam_device;

typedef struct {
    int type;
    int int_value;
    float float_value;
    int bool_value;
    char string_value[64];
} lcam_param;

typedef struct {
    const char *serial;
    const char *product;
    const char *manufacturer;
    const char *firmware;
    int vid;
    int pid;
} lcam_identity;

/* Opens the camera on an open USB file descriptor; NULL when the VID/PID is not the camera. */
lcam_device *lcam_open(int fd, int vid, int pid);
void lcam_close(lcam_device *dev);
void lcam_identify(const lcam_device *dev, lcam_identity *out);

/* Starts or stops the event stream. lcam_start answers 0 on success. */
int lcam_start(lcam_device *dev);
void lcam_stop(lcam_device *dev);

/*
 * Waits a few milliseconds at most for the next transfer and copies its raw words into words.
 * Answers the word count (0 when nothing was due yet), or -1 when the stream is not running.
 */
int lcam_read(lcam_device *dev, uint32_t *words, int max_words);

/* The camera keeps the parameters it is given; lcam_get_param answers -1 for one never set. */
int lcam_set_param(lcam_device *dev, const char *category, const char *name, const lcam_param *value);
int lcam_get_param(lcam_device *dev, const char *category, const char *name, lcam_param *out);

#endif
