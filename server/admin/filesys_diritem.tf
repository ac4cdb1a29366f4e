<a href="/admin?page=filesys&operation=%operation%&action=open&basedir=%basedir%&nbasedir=%nbasedir%&value=%value%">%name%</a><br>
