/* Entry point of core %CORE% */
int main(void)
{
	for (;;) {
	}
}
