#!/usr/bin/env python3
"""Build step (no Gradle here): puts each AAR's classes on the class path, runs aapt to make R
for the app and the AAR packages, and writes Robolectric's test_config.properties.

Arguments: project dir, build dir, generated R sources dir, generated test resources dir."""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir, work_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(work_dir, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for root, _, files in os.walk(out):
        for f in files:
            if f.endswith('.jar') and (root == out or os.path.basename(root) == 'libs'):
                with zipfile.ZipFile(os.path.join(root, f)) as jar:
                    for entry in jar.namelist():
                        if not entry.startswith('META-INF/') or entry.startswith('META-INF/services/'):
                            jar.extract(entry, classes_dir)
    package = None
    manifest = os.path.join(out, 'AndroidManifest.xml')
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
        package = m.group(1) if m else None
    res = os.path.join(out, 'res')
    has_res = os.path.isdir(res) and any(os.scandir(res))
    return package, (res if has_res else None)


def aars(folder):
    if not os.path.isdir(folder):
        return []
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith('.aar'))


def main():
    project, build, gen_dir, gen_test_dir = sys.argv[1:5]
    classes = os.path.join(build, 'classes')
    test_classes = os.path.join(build, 'test-classes')
    work = os.path.join(build, 'aar')
    for d in (classes, test_classes, work, gen_dir):
        os.makedirs(d, exist_ok=True)
    packages, res_dirs = [], []
    for aar in aars(os.path.join(build, 'aar-files', 'main')):
        package, res = unpack(aar, classes, work)
        if package and package not in packages and package != 'ru.galleza.application':
            packages.append(package)
        if res and package and not package.startswith('androidx.'):
            res_dirs.append(res)
    for aar in aars(os.path.join(build, 'aar-files', 'test')):
        unpack(aar, test_classes, work)
    manifest = os.path.join(project, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(build, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(project, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(project, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    cmd += ['-I', FRAMEWORK, '-J', gen_dir, '-F', apk]
    subprocess.run(cmd, check=True)
    # The project keeps its own ru.galleza.application.Manifest (the C2D permission name).
    generated_manifest = os.path.join(gen_dir, 'ru', 'galleza', 'application', 'Manifest.java')
    if os.path.exists(os.path.join(project, 'src', 'main', 'java', 'ru', 'galleza', 'application', 'Manifest.java')) \
            and os.path.exists(generated_manifest):
        os.remove(generated_manifest)
    config_dir = os.path.join(gen_test_dir, 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath(manifest))
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        f.write('android_custom_package=ru.galleza.application\n')


if __name__ == '__main__':
    main()
