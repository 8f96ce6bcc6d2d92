# Prints True when this Python runs inside a virtual environment (venv or virtualenv), else False.
import sys
print(hasattr(sys, "real_prefix") or getattr(sys, "base_prefix", sys.prefix) != sys.prefix)
