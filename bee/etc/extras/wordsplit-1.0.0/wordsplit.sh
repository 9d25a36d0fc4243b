#!/bin/sh
# Example module: writes the words of the input dataset's text files one per line to <output>/words.txt
# usage: wordsplit.sh <input dataset folder> <output folder>
mkdir -p "$2" && cat "$1"/*.txt | tr -s ' \t' '\n\n' > "$2/words.txt"
