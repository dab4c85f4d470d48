#!/usr/bin/env python3
"""Pasos de la compilación Android que Maven solo no hace.

  android.py bibliotecas      antes de Maven: deja en ~/.m2 cada biblioteca AAR como jar (classes.jar
                              y sus libs/*.jar) y arregla los POM de Google (versiones [x,x] y type aar).
  android.py recursos CP      desde Maven (generate-sources): compila res/ con el aapt de Debian junto con
                              los res/ de las AAR del classpath CP, en target/resources.ap_, y escribe las
                              clases R de cada biblioteca con los ids finales.
Se puede correr las veces que haga falta: lo ya hecho no se repite.
"""
import os, re, shutil, subprocess, sys, tempfile, zipfile

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
FALTA = re.compile(r"([A-Za-z0-9_.\-]+):([A-Za-z0-9_.\-]+):jar:([A-Za-z0-9_.\-]+)")


def mvn(*args, pom=None, cwd=RAIZ):
    cmd = ["mvn", "-B"] + (["-f", pom] if pom else []) + list(args)
    p = subprocess.run(cmd, cwd=cwd, capture_output=True, text=True)
    return p.returncode, p.stdout + p.stderr


def arreglar_poms():
    for base, _, archivos in os.walk(REPO):
        for a in archivos:
            if not a.endswith(".pom"):
                continue
            ruta = os.path.join(base, a)
            with open(ruta, encoding="utf-8", errors="replace") as f:
                texto = f.read()
            nuevo = re.sub(r"\s*<type>aar</type>", "", texto)
            nuevo = re.sub(r"<version>\[([^,\]]+)(?:,\s*\1)?\]</version>", r"<version>\1</version>", nuevo)
            if nuevo != texto:
                with open(ruta, "w", encoding="utf-8") as f:
                    f.write(nuevo)


def ruta_de(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def traer_aars(faltan):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in faltan)
    with tempfile.TemporaryDirectory() as tmp:
        pom = os.path.join(tmp, "pom.xml")
        with open(pom, "w") as f:
            f.write("<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId>"
                    f"<version>1</version><dependencies>{deps}</dependencies></project>")
        mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve", pom=pom, cwd=tmp)
    for g, a, v in faltan:
        aar = ruta_de(g, a, v, "aar")
        if not os.path.exists(aar):
            sys.exit(f"No se pudo traer {g}:{a}:{v} (ni jar ni aar)")
        jar_de_aar(aar, ruta_de(g, a, v, "jar"))


def jar_de_aar(aar, jar):
    vistos = set()
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as sal:
        internos = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for n in internos:
            with tempfile.TemporaryFile() as t:
                t.write(z.read(n)); t.seek(0)
                with zipfile.ZipFile(t) as dentro:
                    for e in dentro.infolist():
                        if e.filename not in vistos and not e.is_dir():
                            vistos.add(e.filename)
                            sal.writestr(e.filename, dentro.read(e.filename))
    os.replace(jar + ".tmp", jar)


def bibliotecas():
    for vuelta in range(30):
        arreglar_poms()
        codigo, salida = mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve")
        if codigo == 0:
            print("bibliotecas: todo resuelto")
            return
        faltan = sorted({m.groups() for linea in salida.splitlines() if "ERROR" in linea
                         for m in FALTA.finditer(linea)})
        faltan = [f for f in faltan if f[0] != "ar.com.prirario" and not os.path.exists(ruta_de(*f, "jar"))]
        if not faltan and "version conflict" not in salida:
            print(salida[-4000:])
            sys.exit("bibliotecas: Maven falló por otra causa")
        print(f"bibliotecas: vuelta {vuelta + 1}, {len(faltan)} AAR")
        if faltan:
            traer_aars(faltan)
    sys.exit("bibliotecas: no terminó de resolver")


def arreglar_res(origen, destino):
    """Copia res/ de una AAR, quitando lo que el aapt de la API 29 no entiende."""
    for base, _, archivos in os.walk(origen):
        for a in archivos:
            o = os.path.join(base, a)
            d = os.path.join(destino, os.path.relpath(o, origen))
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if a.endswith(".xml"):
                with open(o, encoding="utf-8") as f:
                    t = f.read()
                t = re.sub(r'\s*android:lStar="[^"]*"', "", t)
                t = re.sub(r'\s*app:lStar="[^"]*"', "", t)
                t = re.sub(r'<item name="android:lStar">[^<]*</item>', "", t)
                t = re.sub(r'<attr name="android:lStar"\s*/>', "", t)
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                with open(d, "w", encoding="utf-8") as f:
                    f.write(t)
            else:
                shutil.copyfile(o, d)


def recursos(classpath):
    destino = os.path.join(RAIZ, "target", "aar")
    os.makedirs(destino, exist_ok=True)
    libs = []  # (paquete, R.txt, res)
    for jar in filter(None, classpath.split(os.pathsep)):
        aar = jar[:-4] + ".aar"
        if not jar.endswith(".jar") or not os.path.exists(aar):
            continue
        dir_ = os.path.join(destino, os.path.basename(aar)[:-4])
        if not os.path.exists(os.path.join(dir_, "listo")):
            shutil.rmtree(dir_, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                crudo = os.path.join(dir_, "crudo")
                z.extractall(crudo, [n for n in z.namelist()
                                     if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
                if os.path.isdir(os.path.join(crudo, "res")):
                    arreglar_res(os.path.join(crudo, "res"), os.path.join(dir_, "res"))
            open(os.path.join(dir_, "listo"), "w").close()
        manifiesto = os.path.join(dir_, "crudo", "AndroidManifest.xml")
        paquete = re.search(r'package="([^"]+)"', open(manifiesto).read()).group(1) if os.path.exists(manifiesto) else None
        rtxt = os.path.join(dir_, "crudo", "R.txt")
        res = os.path.join(dir_, "res")
        libs.append((paquete, rtxt if os.path.exists(rtxt) else None, res if os.path.isdir(res) else None))

    print(f"recursos: {len(libs)} AAR en el classpath")
    simbolos = os.path.join(RAIZ, "target", "simbolos")
    fuentes = os.path.join(RAIZ, "target", "generated-sources", "r")
    os.makedirs(simbolos, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(RAIZ, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
           # La app corre con su applicationId (BuildConfig.APPLICATION_ID); R queda en el paquete del código.
           "--rename-manifest-package", "ar.com.layer1.tv",
           "-F", os.path.join(RAIZ, "target", "resources.ap_"), "-J", simbolos,
           "--output-text-symbols", simbolos, "-S", os.path.join(RAIZ, "src", "main", "res")]
    for _, _, res in libs:
        if res:
            cmd += ["-S", res]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.exit("aapt falló:\n" + p.stdout + p.stderr)

    finales = {}
    for linea in open(os.path.join(simbolos, "R.txt")):
        partes = linea.split(" ", 3)
        finales[(partes[1], partes[2])] = linea.rstrip("\n")
    por_paquete = {}
    for paquete, rtxt, _ in libs:
        if paquete and rtxt and paquete != "ar.com.prirario.tv":
            por_paquete.setdefault(paquete, set()).update(
                tuple(l.split(" ", 3)[1:3]) for l in open(rtxt) if l.strip())
    shutil.rmtree(fuentes, ignore_errors=True)
    for paquete, claves in por_paquete.items():
        tipos = {}
        for tipo, nombre in sorted(claves):
            linea = finales.get((tipo, nombre))
            if linea:
                java, _, _, valor = linea.split(" ", 3)
                tipos.setdefault(tipo, []).append(f"    public static {java} {nombre} = {valor};")
        carpeta = os.path.join(fuentes, *paquete.split("."))
        os.makedirs(carpeta, exist_ok=True)
        with open(os.path.join(carpeta, "R.java"), "w") as f:
            f.write(f"package {paquete};\n\npublic final class R {{\n")
            for tipo, lineas in tipos.items():
                f.write(f"  public static final class {tipo} {{\n" + "\n".join(lineas) + "\n  }\n")
            f.write("}\n")


if __name__ == "__main__":
    if sys.argv[1] == "bibliotecas":
        bibliotecas()
    else:
        recursos(sys.argv[2] if len(sys.argv) > 2 else "")
