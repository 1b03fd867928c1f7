#!/usr/bin/env python3
"""Finds the files of src/main/java that compile together and writes the others into app/pom.xml's
excludes (the list of files that stay out of the build; README, "Out of the build").

It compiles every file but those in build/stays-out.txt, drops the files that have errors, and
repeats until what is left compiles. Run it from the checkout after `mvn -B -ntp test-compile` has
made libs/target (the AAR classes and R), or let it run Maven:  python3 build/update-excludes.py
"""
import os
import re
import subprocess
import sys
import tempfile

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
root = os.path.join(top, 'src/main/java')


def java_files(folder):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(folder) for f in fs if f.endswith('.java'))


def main():
    listing_cp = os.path.join(tempfile.mkdtemp(), 'classpath')
    subprocess.run(['mvn', '-q', '-B', 'package', 'dependency:build-classpath', '-Dmaven.main.skip',
                    '-Dmaven.test.skip=true', '-Dmdep.outputFile=' + listing_cp], cwd=top, check=True)
    jars = [p for p in open(listing_cp).read().strip().split(':') if p.endswith('.jar')]
    jars.append(os.path.join(top, 'libs/target/classes'))
    lombok = [p for p in jars if '/lombok-' in p]
    stays_out = set(l.strip() for l in open(os.path.join(top, 'build/stays-out.txt')) if l.strip())
    every = [os.path.relpath(p, root) for p in java_files(root)]
    current = set(every) - stays_out
    stubs = java_files(os.path.join(top, 'stubs/java')) + java_files(os.path.join(top, 'libs/target/gen'))
    out = tempfile.mkdtemp()
    while True:
        listing = os.path.join(out, 'files')
        with open(listing, 'w') as f:
            f.write('\n'.join([os.path.join(root, c) for c in sorted(current)] + stubs))
        result = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-d',
                                 os.path.join(out, 'classes'), '-cp', ':'.join(jars),
                                 '-processorpath', ':'.join(lombok), '@' + listing],
                                capture_output=True, text=True)
        bad = set()
        for m in re.finditer(r'^(/\S+?\.java):\d+: error:', result.stderr, re.M):
            if m.group(1).startswith(root + '/'):
                bad.add(os.path.relpath(m.group(1), root))
            else:
                sys.exit('a stand-in does not compile:\n' + result.stderr[:3000])
        print(len(current), 'files,', len(bad), 'with errors', flush=True)
        if not bad:
            break
        current -= bad
    pom_path = os.path.join(top, 'app/pom.xml')
    pom = open(pom_path).read()
    body = ''.join('            <exclude>%s</exclude>\n' % f for f in every if f not in current)
    pom = re.sub(r'(<!-- EXCLUDED:[^\n]*-->\n)(.*?)(          </excludes>)',
                 lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
    open(pom_path, 'w').write(pom)
    print(len(current), 'files in the build')


if __name__ == '__main__':
    main()
