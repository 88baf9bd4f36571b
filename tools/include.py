# usage: python3 tools/include.py path/relative/to/src/main/java.java ...  -> removes them from the pom's exclude list
import sys,re
p='pom.xml'; s=open(p).read()
for f in sys.argv[1:]:
    f=f.replace('src/main/java/','')
    s=s.replace(f'            <exclude>{f}</exclude>\n','')
open(p,'w').write(s)
