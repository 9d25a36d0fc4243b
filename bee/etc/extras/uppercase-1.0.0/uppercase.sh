#!/bin/sh
# Example module: writes <input>/words.txt in upper case to <output>/upper.txt
# usage: uppercase.sh <input folder> <output folder>
mkdir -p "$2" && tr 'a-z' 'A-Z' < "$1/words.txt" > "$2/upper.txt"
