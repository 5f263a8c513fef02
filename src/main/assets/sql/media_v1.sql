-- Views of the media database, run on every open (MediaDatabase.CreateCallback.onOpen).
-- Each view is dropped and created again so that a changed definition replaces the old one.
-- Local* views count only media with a local file.

-- One row per media item with the names, sort names, source type and artwork of what it refers to.
DROP VIEW IF EXISTS MediaInfo;
CREATE VIEW MediaInfo AS SELECT Media.*,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName,
    Albums.ArtistId AS AlbumArtistId, AlbumArtists.Name AS AlbumArtistName, AlbumArtists.SortName AS SortAlbumArtistName,
    Albums.DateAdded AS AlbumDateAdded, Albums.Pinned AS AlbumPinned,
    Genres.Name AS GenreName, Composers.Name AS ComposerName, Folders.Name AS FolderName,
    IFNULL(Sources.Type, 0) AS SourceType,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.LocalPath AS ArtworkPath,
    Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    AlbumArtwork.LocalPath AS AlbumArtworkLocalPath, AlbumArtwork.VibrantColor AS AlbumArtworkVibrantColor
FROM Media
LEFT OUTER JOIN Artists ON Media.ArtistId = Artists._id
LEFT OUTER JOIN Albums ON Media.AlbumId = Albums._id
LEFT OUTER JOIN Artists AS AlbumArtists ON Albums.ArtistId = AlbumArtists._id
LEFT OUTER JOIN Genres ON Media.GenreId = Genres._id
LEFT OUTER JOIN Composers ON Media.ComposerId = Composers._id
LEFT OUTER JOIN Folders ON Media.FolderId = Folders._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Media.ArtworkId = Artwork._id
LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId = AlbumArtwork._id;

-- Track artists with their counts.
DROP VIEW IF EXISTS ArtistInfo;
CREATE VIEW ArtistInfo AS SELECT Artists.*, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Artists
JOIN Media ON Media.ArtistId = Artists._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Artists.ArtworkId = Artwork._id
GROUP BY Artists._id;

DROP VIEW IF EXISTS LocalArtistInfo;
CREATE VIEW LocalArtistInfo AS SELECT Artists.*, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Artists
JOIN Media ON Media.ArtistId = Artists._id AND Media.LocalPath IS NOT NULL
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Artists.ArtworkId = Artwork._id
GROUP BY Artists._id;

-- Album artists: the artists albums are filed under.
DROP VIEW IF EXISTS AlbumArtistInfo;
CREATE VIEW AlbumArtistInfo AS SELECT Artists.*, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Albums._id) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Artists
JOIN Albums ON Albums.ArtistId = Artists._id
JOIN Media ON Media.AlbumId = Albums._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Artists.ArtworkId = Artwork._id
GROUP BY Artists._id;

DROP VIEW IF EXISTS LocalAlbumArtistInfo;
CREATE VIEW LocalAlbumArtistInfo AS SELECT Artists.*, Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Albums._id) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Artists
JOIN Albums ON Albums.ArtistId = Artists._id
JOIN Media ON Media.AlbumId = Albums._id AND Media.LocalPath IS NOT NULL
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Artists.ArtworkId = Artwork._id
GROUP BY Artists._id;

-- Albums with their album artist, track count, year and length.
DROP VIEW IF EXISTS AlbumInfo;
CREATE VIEW AlbumInfo AS SELECT Albums.*, Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName,
    AlbumArtists.Name AS ArtistName, AlbumArtists.Name AS AlbumArtistName, AlbumArtists.SortName AS SortArtistName,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    COUNT(Media._id) AS MediaCount, MAX(Media.Year) AS Year, SUM(Media.Duration) AS Duration, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Albums
JOIN Media ON Media.AlbumId = Albums._id
LEFT OUTER JOIN Artists AS AlbumArtists ON Albums.ArtistId = AlbumArtists._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Albums.ArtworkId = Artwork._id
GROUP BY Albums._id;

DROP VIEW IF EXISTS LocalAlbumInfo;
CREATE VIEW LocalAlbumInfo AS SELECT Albums.*, Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName,
    AlbumArtists.Name AS ArtistName, AlbumArtists.Name AS AlbumArtistName, AlbumArtists.SortName AS SortArtistName,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    COUNT(Media._id) AS MediaCount, MAX(Media.Year) AS Year, SUM(Media.Duration) AS Duration, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Albums
JOIN Media ON Media.AlbumId = Albums._id AND Media.LocalPath IS NOT NULL
LEFT OUTER JOIN Artists AS AlbumArtists ON Albums.ArtistId = AlbumArtists._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
LEFT OUTER JOIN Artwork ON Albums.ArtworkId = Artwork._id
GROUP BY Albums._id;

DROP VIEW IF EXISTS ComposerInfo;
CREATE VIEW ComposerInfo AS SELECT Composers.*, Composers.Name AS ComposerName, Composers.SortName AS SortComposerName,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Composers
JOIN Media ON Media.ComposerId = Composers._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
GROUP BY Composers._id;

DROP VIEW IF EXISTS LocalComposerInfo;
CREATE VIEW LocalComposerInfo AS SELECT Composers.*, Composers.Name AS ComposerName, Composers.SortName AS SortComposerName,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Composers
JOIN Media ON Media.ComposerId = Composers._id AND Media.LocalPath IS NOT NULL
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
GROUP BY Composers._id;

DROP VIEW IF EXISTS GenreInfo;
CREATE VIEW GenreInfo AS SELECT Genres.*, Genres.Name AS GenreName, Genres.SortName AS SortGenreName,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Genres
JOIN Media ON Media.GenreId = Genres._id
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
GROUP BY Genres._id;

DROP VIEW IF EXISTS LocalGenreInfo;
CREATE VIEW LocalGenreInfo AS SELECT Genres.*, Genres.Name AS GenreName, Genres.SortName AS SortGenreName,
    COUNT(Media._id) AS MediaCount, COUNT(DISTINCT Media.AlbumId) AS AlbumCount, MAX(IFNULL(Sources.Type, 0)) AS MaxSourceType
FROM Genres
JOIN Media ON Media.GenreId = Genres._id AND Media.LocalPath IS NOT NULL
LEFT OUTER JOIN Sources ON Media.SourceId = Sources._id
GROUP BY Genres._id;

-- Playlists with their artwork and member count.
DROP VIEW IF EXISTS CollectionInfo;
CREATE VIEW CollectionInfo AS SELECT Collections.*,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified, Artwork.VibrantColor AS ArtworkVibrantColor,
    (SELECT COUNT(*) FROM Collection_Media WHERE Collection_Media.CollectionId = Collections._id) AS MediaCount
FROM Collections
LEFT OUTER JOIN Artwork ON Collections.ArtworkId = Artwork._id;

-- Folders with the number of subfolders and of media directly inside.
DROP VIEW IF EXISTS FolderInfo;
CREATE VIEW FolderInfo AS SELECT Folders.*,
    (SELECT COUNT(*) FROM Folders AS Children WHERE Children.ParentId = Folders._id) AS FolderCount,
    (SELECT COUNT(*) FROM Media WHERE Media.FolderId = Folders._id) AS MediaCount
FROM Folders;
