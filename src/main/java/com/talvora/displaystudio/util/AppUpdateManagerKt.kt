package com.talvora.displaystudio.util
