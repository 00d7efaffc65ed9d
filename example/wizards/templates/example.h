#ifndef EXAMPLE_H
#define EXAMPLE_H

#define EXAMPLE_DEVICE "%DEVICE%"
#define EXAMPLE_USE_FPU 0

#endif
