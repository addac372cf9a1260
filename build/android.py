#!/usr/bin/env python3
"""The Android half of the Maven build (generate-sources).

Maven resolves the AARs but cannot use them, so this step: unpacks every AAR, puts its classes on the
compile or test class path, links the app's res/ and assets/ with every library's res/ into one
resources APK with Debian's aapt 1, generates welvara.kids.R and one small R per library, merges the
libraries' manifest entries into the app's manifest, and writes Robolectric's test_config.properties.

Usage: android.py <target dir> <android-all jar>   (reads <target>/aars-main.txt and <target>/aars-test.txt)
"""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP = "welvara.kids"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
TOOLS_NS = "http://schemas.android.com/tools"
ET.register_namespace("android", ANDROID_NS)
ET.register_namespace("tools", TOOLS_NS)

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
work = os.path.join(target, "android")
gen = os.path.join(target, "generated-sources", "r")


def aar_list(name):
    text = open(os.path.join(target, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unpack(aar, classes_dir):
    """Unzips one AAR under work/aar and extracts its jars' classes into classes_dir."""
    out = os.path.join(work, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith(".class") or n.endswith(".kotlin_module"):
                        if n != "module-info.class":
                            z.extract(n, classes_dir)
    return out


def rewrite_res(src, dst):
    """Copies a library's res/ with the few rewrites that aapt 1 needs; the meaning stays."""
    macros = {}
    for dirpath, _, files in os.walk(src):
        for f in files:
            if f.endswith(".xml"):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(dirpath, f), encoding="utf-8").read()):
                    macros[m.group(1)] = m.group(2).strip()
    for dirpath, _, files in os.walk(src):
        rel = os.path.relpath(dirpath, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            data = open(os.path.join(dirpath, f), "rb").read()
            if f.endswith(".xml"):
                t = data.decode("utf-8")
                t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", t)
                t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), t)
                t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', t)
                if rel.startswith("layout"):
                    t = t.replace('"@id/', '"@+id/')
                data = t.encode("utf-8")
            open(os.path.join(dst, rel, f), "wb").write(data)


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:(\w+/\w+):", out))


def android_ids(types):
    """The real ids of android.R.<type>.<name>, read from the android-all jar."""
    out = subprocess.run(["javap", "-constants", "-classpath", sys.argv[2]] + ["android.R$" + t for t in types],
                         capture_output=True, text=True).stdout
    ids, cls = {}, None
    for line in out.splitlines():
        m = re.match(r"public final class android\.R\$(\w+)", line) or re.match(r"public static final class android\.R\$(\w+)", line)
        if m:
            cls = m.group(1)
        m = re.search(r"static final int (\w+) = (-?\d+);", line)
        if m and cls:
            ids[cls + "/" + m.group(1)] = int(m.group(2)) & 0xFFFFFFFF
    return ids


def shim(res_dirs):
    """A tiny "android" package that declares the API 31+ names the libraries use and API 29's
    framework-res.apk lacks, with their real ids, so that aapt can link against both."""
    used = set()
    for d in res_dirs:
        for dirpath, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml"):
                    t = open(os.path.join(dirpath, f), encoding="utf-8").read()
                    used.update("attr/" + n for n in re.findall(r'android:(\w+)="', t))
                    used.update("attr/" + n for n in re.findall(r'name="android:(\w+)"', t))
                    used.update("attr/" + n for n in re.findall(r'\?android:(?:attr/)?(\w+)', t))
                    used.update(a + "/" + n for a, n in re.findall(r'@android:(\w+)/(\w+)', t))
    missing = sorted(used - framework_names())
    ids = android_ids(sorted({m.split("/")[0] for m in missing}))
    missing = [m for m in missing if m in ids]
    body = {"attr": '<attr name="%s"/>', "color": '<color name="%s">#ff808080</color>',
            "dimen": '<dimen name="%s">0dp</dimen>', "style": '<style name="%s"/>',
            "string": '<string name="%s"></string>', "integer": '<integer name="%s">0</integer>',
            "bool": '<bool name="%s">false</bool>', "drawable": '<drawable name="%s">#00000000</drawable>',
            "id": '<item type="id" name="%s"/>'}
    d = os.path.join(work, "shim")
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    with open(os.path.join(d, "res", "values", "public.xml"), "w") as f:
        f.write("<resources>\n")
        for m in missing:
            t, n = m.split("/")
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n  %s\n' % (t, n, ids[m], body[t] % n))
        f.write("</resources>\n")
    with open(os.path.join(d, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    apk = os.path.join(d, "shim.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
                    "-S", os.path.join(d, "res"), "-F", apk], check=True)
    return apk


def merge_manifest(lib_dirs):
    """The app's manifest with the libraries' permissions and <application> children merged in."""
    app = ET.parse(os.path.join(root, "src", "main", "AndroidManifest.xml")).getroot()
    application = app.find("application")
    name_key = "{%s}name" % ANDROID_NS
    node_key = "{%s}node" % TOOLS_NS
    have = {(e.tag, e.get(name_key)): e for e in list(app) + list(application)}
    for lib in lib_dirs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP)
        m = ET.fromstring(text)
        items = [(app, e) for e in m if e.tag in ("uses-permission", "permission")]
        if m.find("application") is not None:
            items += [(application, e) for e in m.find("application")]
        for parent, e in items:
            if e.get(node_key) == "remove":
                continue
            key = (e.tag, e.get(name_key))
            if key in have:
                old = {(c.tag, c.get(name_key)) for c in have[key]}
                have[key].extend(c for c in e if (c.tag, c.get(name_key)) not in old and c.get(node_key) != "remove")
            else:
                parent.append(e)
                have[key] = e
    out = os.path.join(work, "AndroidManifest.xml")
    ET.ElementTree(app).write(out, encoding="utf-8", xml_declaration=True)
    return out


def symbols(path):
    table = {}
    for line in open(path):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        table[(rtype, name)] = (kind, value)
    return table


def write_r(package, fields):
    """One R class: each field typed and valued as in the app's final R.txt."""
    by_type = {}
    for (rtype, name), (kind, value) in sorted(fields.items()):
        by_type.setdefault(rtype, []).append("    public static %s %s = %s;" % (kind, name, value))
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, lines in by_type.items():
            f.write("  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(lines)))
        f.write("}\n")


def main():
    main_aars = aar_list("aars-main.txt")
    test_aars = [a for a in aar_list("aars-test.txt") if a not in main_aars]
    libs = [unpack(a, os.path.join(target, "classes")) for a in main_aars]
    for a in test_aars:
        unpack(a, os.path.join(target, "test-classes"))

    res_dirs = []
    for lib in libs:
        src = os.path.join(lib, "res")
        if os.path.isdir(src) and os.listdir(src):
            dst = os.path.join(work, "res", os.path.basename(lib))
            if not os.path.isdir(dst):
                rewrite_res(src, dst)
            res_dirs.append(dst)
    shim_apk = shim(res_dirs)
    manifest = merge_manifest(libs)

    app_res = os.path.join(root, "src", "main", "res")
    assets = os.path.join(root, "src", "main", "assets")
    apk = os.path.join(target, "resources.apk")
    symdir = os.path.join(work, "symbols")
    os.makedirs(symdir, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-0", "", "-M", manifest,
           "-I", FRAMEWORK, "-I", shim_apk]
    for d in ([app_res] if os.path.isdir(app_res) else []) + res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "--output-text-symbols", symdir, "-F", apk]
    subprocess.run(cmd, check=True)

    final = symbols(os.path.join(symdir, "R.txt"))
    per_package = {}
    for lib in libs:
        rtxt = os.path.join(lib, "R.txt")
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt):
            continue
        package = ET.parse(os.path.join(lib, "AndroidManifest.xml")).getroot().get("package")
        fields = per_package.setdefault(package, {})
        for key in symbols(rtxt):
            if key in final:
                fields[key] = final[key]
    for package, fields in per_package.items():
        if package != APP:
            write_r(package, fields)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (manifest, apk, APP))


main()
