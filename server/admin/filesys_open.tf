<p>Open <a href="/admin?page=filesys&action=export&basedir=%basedir%&key=%key%">%filename%</a></p>
