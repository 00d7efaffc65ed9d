#include <stdio.h>
#include "example.h"

int main(void)
{
	puts("%GREETING%");
	return 0;
}
