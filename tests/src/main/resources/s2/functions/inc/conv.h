/* Header of the "conv" app, found through its CSIncludes folder (the "regs" app has none). */
#define CONV_SCALE 3
