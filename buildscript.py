#!/usr/bin/env python3
"""Writes class_relations from the jars and class directories listed in verifier_class.jdk and
verifier_class.app, in the working directory.

Each list has one jar or directory a line; '#' starts a comment. Every class file in them is
read, and class_relations gets one line a class, in the format ParentTree reads:
name,C|I,superclass,interface...  (I for an interface, C otherwise; '-' where there is no
parent, as for java/lang/Object). A class found twice keeps its first line.
"""
import os
import struct
import sys
import zipfile

LISTS = ("verifier_class.jdk", "verifier_class.app")
ACC_INTERFACE = 0x0200
ACC_MODULE = 0x8000
# constant pool entry sizes after the tag byte, for the tags that are not Utf8
CP_SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2,
            17: 4, 18: 4, 19: 2, 20: 2}


def read_list(filename):
    """The existing paths named in a list file, in order."""
    paths = []
    if not os.path.exists(filename):
        return paths
    with open(filename) as f:
        for line in f:
            path = line.split("#", 1)[0].strip()
            if not path:
                continue
            if not os.path.exists(path):
                print("File does not exist: " + path)
                continue
            paths.append(path)
    return paths


def relation(data):
    """(name, 'C' or 'I', [parents]) of a class file, or None for a module-info."""
    count = struct.unpack(">H", data[8:10])[0]
    pos = 10
    utf8 = {}
    classes = {}
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            utf8[i] = data[pos + 3:pos + 3 + length].decode("utf-8", "replace")
            pos += 3 + length
        else:
            if tag == 7:
                classes[i] = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            pos += 1 + CP_SIZES[tag]
            if tag in (5, 6):
                i += 1
        i += 1
    access, this_class, super_class, n_interfaces = struct.unpack(">HHHH", data[pos:pos + 8])
    if access & ACC_MODULE:
        return None
    parents = [utf8[classes[super_class]]] if super_class else []
    for k in range(n_interfaces):
        index = struct.unpack(">H", data[pos + 8 + 2 * k:pos + 10 + 2 * k])[0]
        parents.append(utf8[classes[index]])
    return utf8[classes[this_class]], "I" if access & ACC_INTERFACE else "C", parents


def class_files(path):
    """The bytes of every class file in a jar or below a directory."""
    if os.path.isdir(path):
        for root, dirs, files in os.walk(path):
            dirs.sort()
            for name in sorted(files):
                if name.endswith(".class"):
                    with open(os.path.join(root, name), "rb") as f:
                        yield f.read()
    else:
        with zipfile.ZipFile(path) as jar:
            for name in jar.namelist():
                if name.endswith(".class"):
                    yield jar.read(name)


def main():
    lines = {}
    for list_file in LISTS:
        for path in read_list(list_file):
            for data in class_files(path):
                rel = relation(data)
                if rel and rel[0] not in lines:
                    name, kind, parents = rel
                    lines[name] = ",".join([name, kind] + (parents or ["-"]))
    with open("class_relations", "w") as out:
        for line in lines.values():
            out.write(line + "\n")
    print("class_relations: %d classes" % len(lines))
    return 0


if __name__ == "__main__":
    sys.exit(main())
