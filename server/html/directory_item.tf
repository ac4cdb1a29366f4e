%date% %time% %type%%length% <a href="%link%">%name%</a>
