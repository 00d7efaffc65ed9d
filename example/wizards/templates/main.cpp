#include <iostream>
#include "example.h"

int main()
{
	std::cout << "%GREETING%" << std::endl;
	return 0;
}
