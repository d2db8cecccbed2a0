/*
 * Stand-in for the Lorrevio USB event camera, a device that cannot be had here (see
 * lorrevio_camera.h). Once started, an edge sweeps across the 640x480 sensor at one column per
 * 1/640 s: each column it reaches fires ON events, the column EDGE_WIDTH behind it fires OFF
 * events. Events are made from the clock when they fall due, so the data rate is real time.
 */
#include "lorrevio_camera.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define EDGE_WIDTH 16
#define COLUMNS_PER_SECOND 640
#define MAX_PARAMS 32
#define MAX_WAIT_US 2000

typedef struct {
    char category[32];
    char name[48];
    lcam_param value;
} param_entry;

struct lcam_device {
    int fd;
    int running;
    struct timespec start;
    uint64_t next_column;
    uint64_t last_time_high;
    pthread_mutex_t params_lock;
    param_entry params[MAX_PARAMS];
    int param_count;
};

lcam_device *lcam_open(int fd, int vid, int pid) {
    if (fd < 0 || vid != LCAM_VID || pid != LCAM_PID) {
        return NULL;
    }
    lcam_device *dev = calloc(1, sizeof(*dev));
    if (dev == NULL) {
        return NULL;
    }
    dev->fd = fd;
    pthread_mutex_init(&dev->params_lock, NULL);
    return dev;
}

void lcam_close(lcam_device *dev) {
    lcam_stop(dev);
    pthread_mutex_destroy(&dev->params_lock);
    free(dev);
}

void lcam_identify(const lcam_device *dev, lcam_identity *out) {
    (void) dev;
    out->serial = "LRV-STANDIN-0001";
    out->product = "Lorrevio Event Camera (stand-in)";
    out->manufacturer = "Lorrevio";
    out->firmware = "0.1-standin";
    out->vid = LCAM_VID;
    out->pid = LCAM_PID;
}

int lcam_start(lcam_device *dev) {
    clock_gettime(CLOCK_MONOTONIC, &dev->start);
    dev->next_column = 0;
    dev->last_time_high = UINT64_MAX;
    __atomic_store_n(&dev->running, 1, __ATOMIC_RELEASE);
    return 0;
}

void lcam_stop(lcam_device *dev) {
    __atomic_store_n(&dev->running, 0, __ATOMIC_RELEASE);
}

static int64_t elapsed_us(const lcam_device *dev) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int64_t) (now.tv_sec - dev->start.tv_sec) * 1000000
            + (now.tv_nsec - dev->start.tv_nsec) / 1000;
}

static int64_t column_time_us(uint64_t column) {
    return (int64_t) (column * 1000000 / COLUMNS_PER_SECOND);
}

static uint32_t event_word(uint32_t type, int x, int y, uint64_t time_us) {
    return type << 28 | (uint32_t) x << 18 | (uint32_t) y << 9
            | (uint32_t) (time_us & ((1u << LCAM_TIME_LOW_BITS) - 1));
}

int lcam_read(lcam_device *dev, uint32_t *words, int max_words) {
    if (!__atomic_load_n(&dev->running, __ATOMIC_ACQUIRE)) {
        return -1;
    }
    int64_t now = elapsed_us(dev);
    int64_t wait = column_time_us(dev->next_column) - now;
    if (wait > 0) {
        usleep((useconds_t) (wait < MAX_WAIT_US ? wait : MAX_WAIT_US));
        now = elapsed_us(dev);
    }
    int count = 0;
    /* A column takes at most one time-high word and two events per row. */
    while (column_time_us(dev->next_column) <= now && count + 1 + 2 * LCAM_HEIGHT <= max_words) {
        uint64_t time_us = (uint64_t) column_time_us(dev->next_column);
        int edge = (int) (dev->next_column % LCAM_WIDTH);
        int trail = (edge + LCAM_WIDTH - EDGE_WIDTH) % LCAM_WIDTH;
        uint64_t time_high = time_us >> LCAM_TIME_LOW_BITS;
        if (time_high != dev->last_time_high) {
            words[count++] = LCAM_EVT_TIME_HIGH << 28 | (uint32_t) (time_high & 0x0FFFFFFF);
            dev->last_time_high = time_high;
        }
        for (int y = 0; y < LCAM_HEIGHT; y++) {
            words[count++] = event_word(LCAM_EVT_ON, edge, y, time_us);
            words[count++] = event_word(LCAM_EVT_OFF, trail, y, time_us);
        }
        dev->next_column++;
    }
    return count;
}

static param_entry *find_param(lcam_device *dev, const char *category, const char *name) {
    for (int i = 0; i < dev->param_count; i++) {
        if (strcmp(dev->params[i].category, category) == 0 && strcmp(dev->params[i].name, name) == 0) {
            return &dev->params[i];
        }
    }
    return NULL;
}

int lcam_set_param(lcam_device *dev, const char *category, const char *name, const lcam_param *value) {
    if (strlen(category) >= sizeof(dev->params[0].category) || strlen(name) >= sizeof(dev->params[0].name)) {
        return -1;
    }
    pthread_mutex_lock(&dev->params_lock);
    param_entry *entry = find_param(dev, category, name);
    if (entry == NULL && dev->param_count < MAX_PARAMS) {
        entry = &dev->params[dev->param_count++];
        strcpy(entry->category, category);
        strcpy(entry->name, name);
    }
    if (entry != NULL) {
        entry->value = *value;
    }
    pthread_mutex_unlock(&dev->params_lock);
    return entry != NULL ? 0 : -1;
}

int lcam_get_param(lcam_device *dev, const char *category, const char *name, lcam_param *out) {
    pthread_mutex_lock(&dev->params_lock);
    param_entry *entry = find_param(dev, category, name);
    if (entry != NULL) {
        *out = entry->value;
    }
    pthread_mutex_unlock(&dev->params_lock);
    return entry != NULL ? 0 : -1;
}
