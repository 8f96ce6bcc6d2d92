# Prints the major version of the Python that runs this script.
import sys
print(sys.version_info[0])
