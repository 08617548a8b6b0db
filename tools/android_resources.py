#!/usr/bin/env python3
"""Android resource step of the Maven build (phase generate-sources; no Android SDK here).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
target/classes), stages every res folder in a form Debian's aapt v1 reads, generates R for the
app and its extra packages into target/generated-sources/r, packs the resources into
target/resources.ap_ and writes the class-path file through which Robolectric finds them.

Usage: android_resources.py <project dir> <build dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.dalnolor.kidsafebrowser"
# Packages of the app's own files that use a bare R.
APP_R_PACKAGES = ["com.dalnolor.kpsbcontrolpanel", "com.dalnolor.library",
                  "com.dalnolor.library.singlesignon"]
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

base, target = sys.argv[1], sys.argv[2]
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
classes = os.path.join(target, "classes")
unpacked = os.path.join(target, "aar-unpacked")
staged = os.path.join(target, "aapt-res")
gen = os.path.join(target, "generated-sources/r")
apk = os.path.join(target, "resources.ap_")


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                z.extract(name, into)


def stage(res, name, navigation):
    """Copies res to the staging folder with the changes aapt v1 needs."""
    out = os.path.join(staged, name)
    shutil.rmtree(out, ignore_errors=True)
    for folder in sorted(os.listdir(res)):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) > 29:
            continue
        dest = folder.replace("navigation", "xml")
        if folder.startswith("navigation"):
            navigation.update(os.path.splitext(f)[0] for f in os.listdir(os.path.join(res, folder)))
        shutil.copytree(os.path.join(res, folder), os.path.join(out, dest), dirs_exist_ok=True)
    for path in glob.glob(os.path.join(out, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text.replace("@navigation/", "@xml/")
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r"<id name=", '<item type="id" name=', new)
            new = re.sub(r'<attr [^>]*name="android:[^"]*"[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)
    return out


os.makedirs(classes, exist_ok=True)
res_dirs, packages, navigation = [], [], set()
app_res = os.path.join(base, "src/main/res")
if os.path.isdir(app_res):
    res_dirs.append(stage(app_res, "app", navigation))
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(unpacked, name)
    stamp = os.path.join(out, ".unpacked")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        open(stamp, "w").close()
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(stage(res, name, navigation))
    rtxt = os.path.join(out, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK_RES,
       "-J", gen, "-F", apk, "--extra-packages", ":".join(APP_R_PACKAGES + sorted(set(packages)))]
for res in res_dirs:
    cmd += ["-S", res]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
subprocess.run(cmd, check=True)

# aapt v1 has no navigation type: the graphs were staged as xml, and R.navigation names their ids.
for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    with open(path, encoding="utf-8") as f:
        text = re.sub(r"/\*\*.*?\*/\s*", "", f.read(), flags=re.S)
    ids = [m for m in re.findall(r"public static final int (\w+)=(0x[0-9a-f]+);",
                                 text[text.find("class xml"):]) if m[0] in navigation]
    if ids:
        body = "".join(f"        public static final int {n}={v};\n" for n, v in ids)
        text = re.sub(r"\}\s*$", f"    public static final class navigation {{\n{body}    }}\n}}\n", text)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)

config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w", encoding="utf-8") as f:
    f.write(f"android_merged_manifest={os.path.abspath(manifest)}\n"
            f"android_resource_apk={os.path.abspath(apk)}\n"
            f"android_custom_package={APP_PACKAGE}\n")
