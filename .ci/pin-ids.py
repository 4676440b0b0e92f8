#!/usr/bin/env python3
"""Writes res/values/public.xml (and res/values/ids.xml) so that aapt gives every resource that res/
defines the id the committed R.java gives it. Run it after adding a resource: python3 .ci/pin-ids.py"""
import os, re, glob
top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'res')
rjava = open(os.path.join(top, 'src/main/java/com/valnozo/android/shared/R.java')).read()
ids = {}
for cls, body in re.findall(r'class (\w+) \{([^{}]*)\}', rjava):
	for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', body):
		ids[(cls, name)] = value
found, made = set(), set()
for f in glob.glob(os.path.join(res, 'values', '*.xml')):
	if os.path.basename(f) in ('public.xml', 'ids.xml'):
		continue
	for tag, name in re.findall(r'<(string|color|string-array|integer-array|array|style)\s+name="([\w.]+)"', open(f).read()):
		found.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name.replace('.', '_')))
for d in os.listdir(res):
	kind = d.split('-')[0]
	for f in glob.glob(os.path.join(res, d, '*')):
		if kind in ('layout', 'menu', 'drawable'):
			found.add((kind, os.path.basename(f).split('.')[0]))
		if kind in ('layout', 'menu'):
			made.update(('id', n) for n in re.findall(r'@\+id/(\w+)', open(f).read()))
ids_xml = os.path.join(res, 'values', 'ids.xml')
if os.path.exists(ids_xml):
	# ids that a layout no longer creates stay declared, so R keeps them
	made.update(('id', n) for n in re.findall(r'<item type="id" name="(\w+)"', open(ids_xml).read()))
missing = sorted(k for k in found | made if k not in ids)
if missing:
	raise SystemExit('not in R.java: %s' % missing)
with open(os.path.join(res, 'values', 'ids.xml'), 'w') as out:
	out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for t, n in sorted(made):
		out.write('\t<item type="id" name="%s"/>\n' % n)
	out.write('</resources>\n')
with open(os.path.join(res, 'values', 'public.xml'), 'w') as out:
	out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by .ci/pin-ids.py from R.java -->\n<resources>\n')
	for t, n in sorted(found | made, key=lambda k: ids[k]):
		out.write('\t<public type="%s" name="%s" id="%s"/>\n' % (t, n, ids[(t, n)]))
	out.write('</resources>\n')
