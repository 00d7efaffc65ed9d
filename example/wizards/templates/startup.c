/* Startup code for running from %MEMORY% */
#include "example.h"

void startup(void)
{
}
