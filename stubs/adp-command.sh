#!/bin/sh
# Stand-in for the ADP command that CommandAdpProvider runs (its CommandAdpProvider.command), which
# is not in this repository. Called as: adp-command.sh <ADP name> <input>, where the input holds
# key=value pairs separated by ';'. It prints, as its last line, the ADP answer in the
# VERSION=1;STATUS=0;key=value form: the ADP name as SERVICE and the pairs of the input; an empty
# input is answered with an ERROR line.
if [ -z "$2" ]; then
	echo "ERROR: no input for ADP $1"
	exit 1
fi
echo "VERSION=1;STATUS=0;SERVICE=$1;$2"
