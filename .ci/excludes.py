#!/usr/bin/env python3
"""Recomputes the pom's compiler excludes: compiles src/main/java and stubs/ with javac (no source
path), drops every file with an error, and repeats until the rest compiles; the files left out are
written between the EXCLUDES markers of pom.xml. Run after `mvn generate-sources`:
python3 .ci/excludes.py [BUILD_DIR]"""
import os, re, subprocess, sys
os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
T = sys.argv[1] if len(sys.argv) > 1 else 'target'
if not os.path.exists(T + '/cp.txt'):
    subprocess.run(['mvn', '-q', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + T + '/cp.txt', '-DbuildDir=' + T], check=True)
cp = T + '/classes:' + open(T + '/cp.txt').read().strip()
def java(root):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.java') and not re.search(r'\.\d\.java$', f))
main = java('src/main/java') + java('stubs')
gen = java(T + '/generated-sources/r')
left = set(main)
for f in main:  # class files of earlier builds of these sources would hide their errors
    base = T + '/classes/' + re.sub(r'^(src/main/java|stubs)/', '', f)[:-5]
    for c in [base + '.class'] + [os.path.join(os.path.dirname(base), n) for n in os.listdir(os.path.dirname(base)) if n.startswith(os.path.basename(base) + '$')] if os.path.isdir(os.path.dirname(base)) else []:
        os.remove(c) if os.path.exists(c) else None
while True:
    with open(T + '/inc.txt', 'w') as f:
        f.write('\n'.join(sorted(left) + gen))
    out = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-proc:none', '-implicit:none', '-Xmaxerrs', '100000',
                          '-d', T + '/exclude-check', '-cp', cp, '@' + T + '/inc.txt'], capture_output=True, text=True).stderr
    bad = {m for m in re.findall(r'^(\S+\.java):\d+: error:', out, re.M)} & left
    if not bad:
        if 'error' in out: sys.exit(out[-3000:])
        break
    left -= bad
    print(len(bad), 'dropped,', len(left), 'left', file=sys.stderr)
ex = sorted(f.split('/java/', 1)[1] if f.startswith('src/main/java/') else f[len('stubs/'):] for f in set(main) - left)
pom = open('pom.xml').read()
body = ''.join(f'\n            <exclude>{e}</exclude>' for e in ex)
pom = re.sub(r'(<!-- EXCLUDES:[^>]*-->)(.*?)(\n          </excludes>)', lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(ex), 'excluded,', len(left), 'compile')
